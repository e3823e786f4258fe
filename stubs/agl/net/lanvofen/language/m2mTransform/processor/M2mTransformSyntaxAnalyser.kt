// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the m2mTransform language's syntax analyser, declared only (the program loads no m2mTransform text).
@file:Suppress("UNUSED_PARAMETER")

package net.lanvofen.language.m2mTransform.processor

import net.lanvofen.language.base.api.SimpleName
import net.lanvofen.language.expressions.api.Expression
import net.lanvofen.language.expressions.api.TypeReference
import net.lanvofen.language.m2mTransform.api.CollectionTemplate
import net.lanvofen.language.m2mTransform.api.DomainSignature
import net.lanvofen.language.m2mTransform.api.M2MTransformMapping
import net.lanvofen.language.m2mTransform.api.M2MTransformRelation
import net.lanvofen.language.m2mTransform.api.M2MTransformTable
import net.lanvofen.language.m2mTransform.api.M2mTransformDomain
import net.lanvofen.language.m2mTransform.api.M2mTransformNamespace
import net.lanvofen.language.m2mTransform.api.M2mTransformRuleSet
import net.lanvofen.language.m2mTransform.api.ObjectTemplate
import net.lanvofen.language.m2mTransform.api.PropertyTemplate
import net.lanvofen.language.m2mTransform.api.PropertyTemplateExpression
import net.lanvofen.language.m2mTransform.api.PropertyTemplateRhs
import net.lanvofen.language.m2mTransform.api.VariableDefinition
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/** The handlers that the first commit's closures in this package hand on to: each one fails. */
class M2mTransformSyntaxAnalyser {
    /**
     * Every handler below returns only through this, so each one throws
     * UnsupportedOperationException whatever node, children or sentence it gets. The AGL library's
     * m2mTransform analyser instead builds the model object that the return type names from the
     * node's children.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("The AGL m2mTransform language is not part of this stand-in")

    internal fun unit(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): M2mTransformDomain = unsupported()
    internal fun namespace(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): M2mTransformNamespace = unsupported()
    /**
     * The call itself throws here, so no function is ever handed back to be applied to a namespace
     * later. The declared type is a function from namespace to rule set, so the library's handler
     * yields such a function.
     */
    internal fun transform(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (M2mTransformNamespace) -> M2mTransformRuleSet = unsupported()
    internal fun relationRule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): M2MTransformRelation = unsupported()
    internal fun mappingRule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): M2MTransformMapping = unsupported()
    internal fun tableRule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): M2MTransformTable = unsupported()
    internal fun pivot(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): VariableDefinition = unsupported()
    internal fun domainPrimitive(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): VariableDefinition = unsupported()
    internal fun domainSignature(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): DomainSignature = unsupported()
    internal fun unnamedDomainSignature(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): DomainSignature = unsupported()
    internal fun domainTemplate(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Pair<DomainSignature, PropertyTemplateRhs> = unsupported()
    internal fun domainTemplateRhs(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Any = unsupported()
    internal fun domainPrimitiveRhs(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): PropertyTemplateExpression = unsupported()
    internal fun domainObjectRhs(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Map<SimpleName, PropertyTemplate> = unsupported()
    internal fun domainAssignment(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Pair<DomainSignature, Expression> = unsupported()
    internal fun variableDefinition(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): VariableDefinition = unsupported()
    internal fun values(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<Expression> = unsupported()
    internal fun typeReference(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): TypeReference = unsupported()
    internal fun expression(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Expression = unsupported()
    internal fun when_(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Expression = unsupported()
    internal fun where(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Expression = unsupported()
    internal fun propertyTemplateRhs(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): PropertyTemplateRhs = unsupported()
    internal fun objectTemplate(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): ObjectTemplate = unsupported()
    internal fun propertyTemplateBlock(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Map<SimpleName, PropertyTemplate> = unsupported()
    internal fun propertyTemplate(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): PropertyTemplate = unsupported()
    internal fun collectionTemplate(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): CollectionTemplate = unsupported()
    internal fun testUnit(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): M2mTransformDomain = unsupported()
    internal fun testNamespace(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): M2mTransformNamespace = unsupported()
}
