/*
 * Tests the generated completion by running it in real bash processes. `Demo.script` is written
 * once to a temporary file. Each `bash` call starts a fresh `bash -c` that sources the system
 * bash_completion, then that file, then a test body. `complete` fakes the COMP_* variables bash
 * would set, stubs `compopt` so its calls are echoed, and runs `__demo_handle_completion`. It
 * returns COMPREPLY and those echoed calls as lines, which the tests compare with expected lists.
 */
package clip.completion

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import clip.example.Demo
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

/** Sources the example's script in a real bash, after bash-completion, and completes with it. */
class BashCompletionTest {
  /**
   * JUnit's default lifecycle builds a new instance per test, so each test writes its own copy;
   * `deleteOnExit` removes them when the JVM ends.
   */
  private val script = Files.createTempFile("demo", ".bash")
  Files.writeString(script, Demo.script)
  script.toFile.deleteOnExit()

  /**
   * Prepends the absolute `examples` directory to PATH; only the Dynamic tests pass it.
   */
  private val onPath = Map("PATH" -> s"${Paths.get("examples").toAbsolutePath}:${sys.env("PATH")}")

  /** Runs `body` after the script is sourced; gives all it prints, stderr too. */
  private def bash(body: String, args: Seq[String] = Nil, env: Map[String, String] = Map.empty): String = {
    val command = s"source /usr/share/bash-completion/bash_completion; source $script; $body"
    // The literal "bash" becomes `$0`, so `args` arrive as `$1` onward; stderr is merged so bash
    // errors show up in the output and in failure messages.
    val builder = new ProcessBuilder((Seq("bash", "-c", command, "bash") ++ args): _*).redirectErrorStream(true)
    // A fixed width keeps help alignment stable; `env` is applied afterwards, so a test can
    // override COLUMNS.
    builder.environment().put("COLUMNS", "80")
    env.foreach { case (name, value) => builder.environment().put(name, value) }
    val process = builder.start()
    val out = new String(process.getInputStream.readAllBytes(), UTF_8)
    // A non-zero exit fails the test with everything printed as the message.
    assertEquals(0, process.waitFor(), out)
    out
  }

  /**
   * Completes `line` with the cursor at its end, words split as bash splits them (`--opt=val` is
   * `--opt`, `=`, `val`). Gives COMPREPLY and the calls of compopt, one a line. `specs` are
   * sourced after the script.
   */
  private def complete(line: String, env: Map[String, String] = Map.empty, specs: String = ""): Seq[String] = {
    // Limit -1 keeps the empty last word of "demo " as ("demo", ""), and the lookarounds split
    // around each `=`, so "--color=a" becomes ("--color", "=", "a").
    val words = line.split(" ", -1).toSeq.flatMap(_.split("(?==)|(?<==)"))
    // `$1` is the whole line and the rest are the words, so COMP_CWORD points at the last word.
    val body = specs + """compopt() { echo "compopt $*"; }
      |COMP_LINE=$1; COMP_POINT=${#1}; shift; COMP_WORDS=("$@"); COMP_CWORD=$(($# - 1))
      |__demo_handle_completion
      |printf '%s\n' "${COMPREPLY[@]}"""".stripMargin
    // An empty COMPREPLY still prints one blank line; filtering it out makes that case Nil.
    bash(body, line +: words, env).linesIterator.filter(_.nonEmpty).toSeq
  }

  @Test def scriptSourcesAndRegistersTheHandler(): Unit = {
    assertEquals(
      "complete -F __demo_handle_completion demo\ncomplete -F __demo_handle_completion dm\n",
      bash("complete -p demo dm"))
    assertTrue(Demo.script.contains("# `complete -F __demo_handle_completion demo`."))
  }

  @Test def subcommands(): Unit = {
    assertEquals(Seq("build   (build the sources)", "remote  (manage remotes)"), complete("demo "))
    assertEquals(Seq("add     (add a remote)", "remove  (remove a remote)"), complete("demo remote "))
  }

  @Test def namedParameters(): Unit = {
    // Only the first word is kept, dropping the help column.
    assertEquals(Seq("--verbose", "-v", "--color", "--config"), complete("demo -").map(_.split(" ")(0)))
    assertEquals(Seq("--verbose"), complete("demo --verb"))
  }

  @Test def helpIsShownAsWritten(): Unit = {
    // Quotes, `$`, a backtick and a backslash check that help is printed as written, not expanded.
    val help = "say \"hi\" to $USER, `id` \\o/"
    val specs = BashCompletion.specs(Seq("demo", "remote", "add"),
      Seq(ParamInfo(Seq("--name", "-n"), isNamed = true, isFlag = false, repeats = false, Completer.Empty, help)),
      Seq(SubcommandInfo("one", help), SubcommandInfo("two", "it's $5")))
    assertEquals(Seq(s"--name  ($help)", s"-n      ($help)"), complete("demo remote add -", specs = specs))
    assertEquals(Seq(s"one  ($help)", "two  (it's $5)"), complete("demo remote add ", specs = specs))
  }

  @Test def values(): Unit = {
    assertEquals(Seq("auto", "always", "never"), complete("demo --color "))
    assertEquals(Seq("auto", "always"), complete("demo --color=a"))
    assertEquals(Seq("debug", "release"), complete("demo build "))
    // A Default completer adds no words; it only calls `compopt -o default`.
    assertEquals(Seq("compopt -o default"), complete("demo --config "))
    // a flag takes no value, so the next word is a subcommand
    assertEquals(Seq("build"), complete("demo -v b"))
    // `debug` fills `mode`, and the repeating `sources` keeps taking later words.
    assertEquals(Seq("compopt -o default"), complete("demo build debug a.txt b.txt "))
  }

  @Test def dynamicValuesComeFromTheApp(): Unit = {
    assertEquals(Demo.targets, complete("demo build --target ", onPath))
    assertEquals(Seq("linux-x64", "linux-arm64"), complete("demo build --target li", onPath))
    assertEquals(Seq("macos-arm64"), complete("demo build --target=m", onPath))
  }

  @Test def walkIsLoggedToTheDebugFile(): Unit = {
    val log = Files.createTempFile("demo", ".log")
    complete("demo remote ", Map("BASH_COMP_DEBUG_FILE" -> log.toString))
    val text = Files.readString(log)
    Files.delete(log)
    assertTrue(text.contains("starting completion for 'demo remote '"), text)
    assertTrue(text.contains("loading subcommand spec '_demo_remote'"), text)
    assertTrue(text.contains("final COMPREPLY[1]: 'remove  (remove a remote)'"), text)
  }

  @Test def walkerSkipsSeparatorsAndCountsALoneDash(): Unit = {
    // `--` is skipped, so `mode` is still next; a lone `-` counts as a positional and fills
    // `mode`.
    assertEquals(Seq("debug", "release"), complete("demo build -- "))
    assertEquals(Seq("compopt -o default"), complete("demo build - "))
    assertEquals(Nil, complete("demo nothing "))
  }

  @Test def helpIsCutToTheColumns(): Unit = {
    // At 30 columns, help is cut and ends in an ellipsis.
    assertTrue(complete("demo -", Map("COLUMNS" -> "30")).contains("--color    (when to use colo…)"))
    // too narrow to align: each help gets what is left beside its own name, or none
    val narrow = complete("demo -", Map("COLUMNS" -> "12"))
    assertTrue(narrow.contains("-v  (print…)"), narrow.toString)
    assertTrue(narrow.contains("--verbose"), narrow.toString)
  }
}
