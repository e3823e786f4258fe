// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: what a parse-tree node was made by.
package net.lanvofen.language.parser.api

/** tag: the rule or leaf name, a literal in single quotes, a pattern in double quotes, §rule§kindN for the nodes of nested items, or <GOAL>. */
open class Rule internal constructor(val tag: String)

class OptionNum(val value: Int)
