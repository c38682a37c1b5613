/*
 * Defines a small app, `demo`, as a table of command chains, and answers bash completion from that
 * table. Each triple in `commands` goes to `BashCompletion.specs`, and `script` joins those specs
 * with the doc, utils and hook parts into one script. At completion time the script can rerun the
 * app with COMPLETE_LAST set. `main` then hands the words to `dynamicCandidates`, which finds the
 * Dynamic completer of a named parameter and prints its candidates one per line.
 */
package clip.example

import clip.completion.{BashCompletion, Completer, ParamInfo, SubcommandInfo}

/**
 * The app `demo`. Run plainly it prints its bash completion script; run by bash with COMPLETE_LAST
 * set, it prints the candidates of its Dynamic parameter for the word being completed.
 */
object Demo {
  /**
   * Shared by the Dynamic completer of `--target` and by the test, which expects the full list for
   * an empty word.
   */
  val targets = Seq("linux-x64", "linux-arm64", "macos-arm64", "windows-x64")

  /** Each command chain with its parameters and subcommands. */
  val commands: Seq[(Seq[String], Seq[ParamInfo], Seq[SubcommandInfo])] = Seq(
    (
      Seq("demo"),
      Seq(
        ParamInfo(Seq("--verbose", "-v"), isNamed = true, isFlag = true, repeats = false, Completer.Empty, "print more"),
        ParamInfo(Seq("--color"), isNamed = true, isFlag = false, repeats = false,
          Completer.OneOf(Seq("auto", "always", "never")), "when to use colors"),
        ParamInfo(Seq("--config"), isNamed = true, isFlag = false, repeats = false, Completer.Default, "settings file")
      ),
      Seq(SubcommandInfo("build", "build the sources"), SubcommandInfo("remote", "manage remotes"))
    ),
    (
      Seq("demo", "build"),
      Seq(
        ParamInfo(Seq("--target"), isNamed = true, isFlag = false, repeats = false,
          Completer.Dynamic(word => targets.filter(_.startsWith(word))), "platform to build for"),
        ParamInfo(Seq("mode"), isNamed = false, isFlag = false, repeats = false,
          Completer.OneOf(Seq("debug", "release")), "build mode"),
        ParamInfo(Seq("sources"), isNamed = false, isFlag = false, repeats = true, Completer.Default, "files to build")
      ),
      Nil
    ),
    (Seq("demo", "remote"), Nil, Seq(SubcommandInfo("add", "add a remote"), SubcommandInfo("remove", "remove a remote"))),
    (
      Seq("demo", "remote", "add"),
      Seq(ParamInfo(Seq("url"), isNamed = false, isFlag = false, repeats = false, Completer.Empty, "remote url")),
      Nil
    )
  )

  /**
   * Parts are joined with newlines, and a final newline is added so `main` can `print` it as is;
   * the hook registers both `demo` and `dm`.
   */
  def script: String =
    (Seq(BashCompletion.doc("demo"), BashCompletion.utils("demo")) ++
      commands.map { case (chain, params, subcommands) => BashCompletion.specs(chain, params, subcommands) } :+
      BashCompletion.hook("demo", Seq("demo", "dm"))).mkString("\n") + "\n"

  /**
   * Bash passes the line unquoted: after `--opt ` the empty last word is gone, and `--opt=val` is
   * one word.
   */
  def dynamicCandidates(args: Seq[String]): Seq[String] = {
    // Every alias of a named Dynamic parameter maps to the same function; positional parameters
    // are dropped, and if two chains shared an alias, `toMap` would keep the later one.
    val dynamic = commands.flatMap(_._2).flatMap { param =>
      param.completer match {
        case Completer.Dynamic(complete) if param.isNamed => param.names.map(_ -> complete)
        case _ => Nil
      }
    }.toMap
    // With no arguments, both `last` and `previous` are empty, and no alias is empty, so the match
    // falls through to Nil.
    val last = args.lastOption.getOrElse("")
    val previous = args.dropRight(1).lastOption.getOrElse("")
    // With limit 2 a trailing empty value survives: `--target=m` gives ("--target", "m") and
    // yields macos-arm64, while `--target=` gives an empty word and yields all targets.
    last.split("=", 2) match {
      case Array(name, word) if dynamic.contains(name) => dynamic(name)(word)
      // When the line ends in `--target `, bash has dropped the empty word, so the option itself
      // is last and every target is offered.
      case _ if dynamic.contains(last) => dynamic(last)("")
      // For `--target li` the option is `previous`, so `li` is completed, giving linux-x64 and
      // linux-arm64.
      case _ if dynamic.contains(previous) => dynamic(previous)(last)
      case _ => Nil
    }
  }

  def main(args: Array[String]): Unit = {
    // Only the presence of the variable is checked; its value is ignored.
    if (sys.env.contains("COMPLETE_LAST")) {
      dynamicCandidates(args.toSeq).foreach(println)
    } else {
      print(script)
    }
  }
}
