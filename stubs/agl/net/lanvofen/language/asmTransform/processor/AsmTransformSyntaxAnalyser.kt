// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the asmTransform language's syntax analyser, declared only (the program loads no asmTransform text).
@file:Suppress("UNUSED_PARAMETER")

package net.lanvofen.language.asmTransform.processor

import net.lanvofen.language.asmTransform.api.AsmTransformNamespace
import net.lanvofen.language.asmTransform.api.AsmTransformRuleSet
import net.lanvofen.language.asmTransform.api.AsmTransformationRule
import net.lanvofen.language.base.api.Import
import net.lanvofen.language.base.api.PossiblyQualifiedName
import net.lanvofen.language.expressions.api.Expression
import net.lanvofen.language.grammar.api.GrammarRuleName
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/** The handlers that the first commit's closures in this package hand on to: each one fails. */
class AsmTransformSyntaxAnalyser {
    /**
     * Each handler here throws and ignores its node, children and sentence, so this language's
     * model is never built; the library's analyser instead builds the returned model object from
     * the node's children.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("The AGL asmTransform language is not part of this stand-in")

    internal fun namespace(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AsmTransformNamespace = unsupported()
    internal fun asmTransform(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Function1<AsmTransformNamespace, AsmTransformRuleSet> = unsupported()
    internal fun extends(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<PossiblyQualifiedName> = unsupported()
    internal fun typeImport(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Import = unsupported()
    internal fun transformRule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AsmTransformationRule = unsupported()
    internal fun transformRuleRhs(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AsmTransformationRule = unsupported()
    internal fun expressionRule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AsmTransformationRule = unsupported()
    internal fun modifyRule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AsmTransformationRule = unsupported()
    internal fun grammarRuleName(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): GrammarRuleName = unsupported()
    internal fun possiblyQualifiedTypeName(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): PossiblyQualifiedName = unsupported()
    internal fun expression(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Expression = unsupported()
}
