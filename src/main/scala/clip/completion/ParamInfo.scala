package clip.completion

/** A parameter of one command: named (with all its aliases in `names`) or positional. */
case class ParamInfo(
    names: Seq[String],
    isNamed: Boolean,
    isFlag: Boolean,
    repeats: Boolean,
    completer: Completer,
    help: String
)
