/*
 * Holds the name and help text of one subcommand.
 */
package clip.completion

case class SubcommandInfo(name: String, help: String)
