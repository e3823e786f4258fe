// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the format language's syntax analyser, declared only (the program loads no format text).
@file:Suppress("UNUSED_PARAMETER")

package net.lanvofen.language.format.processor

import net.lanvofen.language.expressions.api.Expression
import net.lanvofen.language.formatter.api.AglFormatRule
import net.lanvofen.language.formatter.api.FormatExpression
import net.lanvofen.language.formatter.api.FormatExpressionWhen
import net.lanvofen.language.formatter.api.FormatNamespace
import net.lanvofen.language.formatter.api.FormatSet
import net.lanvofen.language.formatter.api.FormatWhenOption
import net.lanvofen.language.formatter.api.FormatWhenOptionElse
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/** The handlers that the first commit's closures in this package hand on to: each one fails. */
class AglFormatSyntaxAnalyser {
    /**
     * Each handler here throws and ignores its node, children and sentence, so no format model is
     * built; the library's analyser instead builds the returned format object from the node's
     * children.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("The AGL format language is not part of this stand-in")

    internal fun namespace(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): FormatNamespace = unsupported()
    internal fun definition(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (FormatNamespace) -> FormatSet = unsupported()
    internal fun format(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (FormatNamespace) -> FormatSet = unsupported()
    internal fun formatRule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AglFormatRule = unsupported()
    internal fun formatExpression(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): FormatExpression = unsupported()
    internal fun whenExpression(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): FormatExpressionWhen = unsupported()
    internal fun whenOption(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): FormatWhenOption = unsupported()
    internal fun whenOptionElse(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): FormatWhenOptionElse = unsupported()
    internal fun separator(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Expression = unsupported()
}
