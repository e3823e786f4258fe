// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the parse tree of a sentence.
package net.lanvofen.language.sppt.api

import net.lanvofen.language.parser.api.OptionNum
import net.lanvofen.language.parser.api.Rule

class SharedPackedParseTree internal constructor(val treeData: TreeData) {
    /** The leaves in text order, as one line (the stand-in keeps no whitespace leaves). */
    fun tokensByLineAll(): List<List<LeafData>> = listOf(leaves(treeData.root))

    private fun leaves(node: SpptDataNode): List<LeafData> = when {
        node.children.isNotEmpty() -> node.children.flatMap { leaves(it) }
        node.nextInputNoSkip > node.startPosition -> listOf(LeafData(node.rule.tag, node.startPosition, node.nextInputNoSkip - node.startPosition))
        else -> emptyList()
    }
}

/** The tree is never ambiguous here: a node has one set of children, or none if it is a leaf or matched nothing. */
class TreeData internal constructor(val root: SpptDataNode) {
    fun childrenFor(node: SpptDataNode): List<Pair<OptionNum, List<SpptDataNode>>> =
        if (node.children.isEmpty()) emptyList() else listOf(Pair(OptionNum(0), node.children))
}

/** nextInputNoSkip is the end of the match without the whitespace after it. */
class SpptDataNode internal constructor(val rule: Rule, val startPosition: Int, val nextInputNoSkip: Int, internal val children: List<SpptDataNode>)

class SpptDataNodeInfo internal constructor(val node: SpptDataNode)

data class LeafData(val name: String, val position: Int, val length: Int)
