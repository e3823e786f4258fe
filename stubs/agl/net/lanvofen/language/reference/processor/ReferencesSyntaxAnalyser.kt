// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the cross-reference language's syntax analyser, declared only (the program loads no cross-reference text).
@file:Suppress("UNUSED_PARAMETER")

package net.lanvofen.language.reference.processor

import net.lanvofen.language.base.api.PossiblyQualifiedName
import net.lanvofen.language.base.api.SimpleName
import net.lanvofen.language.expressions.api.Expression
import net.lanvofen.language.expressions.api.NavigationExpression
import net.lanvofen.language.reference.api.CrossReferenceNamespace
import net.lanvofen.language.reference.asm.CrossReferenceDomainDefault
import net.lanvofen.language.reference.asm.DeclarationsForNamespaceDefault
import net.lanvofen.language.reference.asm.IdentifiableDefault
import net.lanvofen.language.reference.asm.ReferenceDefinitionDefault
import net.lanvofen.language.reference.asm.ReferenceExpressionAbstract
import net.lanvofen.language.reference.asm.ReferenceExpressionCollectionDefault
import net.lanvofen.language.reference.asm.ReferenceExpressionPropertyDefault
import net.lanvofen.language.reference.asm.ScopeDefinitionDefault
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/** The handlers that the first commit's closures in this package hand on to: each one fails. */
class ReferencesSyntaxAnalyser {
    /**
     * Every handler below returns only through this, so each one throws
     * UnsupportedOperationException for any input. The AGL library's cross-reference analyser
     * instead builds the model object that the return type names from the node's children.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("The AGL cross-reference language is not part of this stand-in")

    internal fun unit(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): CrossReferenceDomainDefault = unsupported()
    internal fun namespace(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): CrossReferenceNamespace = unsupported()
    /**
     * The call itself throws here, so no function is returned for a caller to apply to a
     * namespace. The declared type is a function from namespace to declarations, so the library's
     * handler yields such a function.
     */
    internal fun declarations(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Function1<CrossReferenceNamespace, DeclarationsForNamespaceDefault> = unsupported()
    internal fun rootIdentifiables(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<IdentifiableDefault> = unsupported()
    internal fun scopes(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<ScopeDefinitionDefault> = unsupported()
    internal fun scope(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): ScopeDefinitionDefault = unsupported()
    internal fun identifiables(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<IdentifiableDefault> = unsupported()
    internal fun identifiable(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): IdentifiableDefault = unsupported()
    internal fun referencesOpt(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<ReferenceDefinitionDefault> = unsupported()
    internal fun references(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<ReferenceDefinitionDefault> = unsupported()
    internal fun referenceDefinitions(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<ReferenceDefinitionDefault> = unsupported()
    internal fun referenceDefinition(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): ReferenceDefinitionDefault = unsupported()
    internal fun referenceExpressionList(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<ReferenceExpressionAbstract> = unsupported()
    internal fun referenceExpression(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): ReferenceExpressionAbstract = unsupported()
    internal fun propertyReferenceExpression(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): ReferenceExpressionPropertyDefault = unsupported()
    internal fun from(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): NavigationExpression = unsupported()
    internal fun collectionReferenceExpression(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): ReferenceExpressionCollectionDefault = unsupported()
    internal fun rootOrNavigation(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Expression = unsupported()
    internal fun ofType(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): PossiblyQualifiedName = unsupported()
    internal fun typeReferences(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<PossiblyQualifiedName> = unsupported()
    internal fun possiblyQualifiedTypeReference(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): PossiblyQualifiedName = unsupported()
    internal fun simpleTypeName(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): SimpleName = unsupported()
}
