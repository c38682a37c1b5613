package clip.completion

/** How the value of a parameter is completed. */
sealed trait Completer

object Completer {
  case object Empty extends Completer
  /** Bash's own completion, i.e. file names. */
  case object Default extends Completer
  case class OneOf(words: Seq[String]) extends Completer
  /**
   * Answered by the app itself when bash reruns its command line with COMPLETE_LAST=1: `complete`
   * takes the word being completed and gives the candidate words.
   */
  case class Dynamic(complete: String => Seq[String]) extends Completer
}
