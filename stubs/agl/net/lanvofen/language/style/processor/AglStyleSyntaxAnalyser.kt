// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the style language's syntax analyser, declared only (the program loads no style text).
@file:Suppress("UNUSED_PARAMETER")

package net.lanvofen.language.style.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo
import net.lanvofen.language.style.api.AglStyleMetaRule
import net.lanvofen.language.style.api.AglStyleRule
import net.lanvofen.language.style.api.AglStyleSelector
import net.lanvofen.language.style.api.AglStyleTagRule
import net.lanvofen.language.style.api.StyleNamespace
import net.lanvofen.language.style.asm.StyleNamespaceDefault

/** The handlers that the first commit's closures in this package hand on to: each one fails. */
class AglStyleSyntaxAnalyser {
    private fun unsupported(): Nothing = throw UnsupportedOperationException("The AGL style language is not part of this stand-in")

    internal fun namespace(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): StyleNamespace? = unsupported()
    internal fun styleSet(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): ((StyleNamespaceDefault) -> Unit)? = unsupported()
    internal fun rule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AglStyleRule? = unsupported()
    internal fun metaRule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AglStyleMetaRule? = unsupported()
    internal fun tagRule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AglStyleTagRule? = unsupported()
    internal fun selectorExpression(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<AglStyleSelector>? = unsupported()
    internal fun selectorAndComposition(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<AglStyleSelector>? = unsupported()
    internal fun selectorSingle(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AglStyleSelector? = unsupported()
    internal fun styleValue(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): String? = unsupported()
}
