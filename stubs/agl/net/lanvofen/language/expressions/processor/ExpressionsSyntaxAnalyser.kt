// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the expressions language's syntax analyser, declared only (the program loads no expressions text).
@file:Suppress("UNUSED_PARAMETER")

package net.lanvofen.language.expressions.processor

import net.lanvofen.language.expressions.api.AssignmentStatement
import net.lanvofen.language.expressions.api.CastExpression
import net.lanvofen.language.expressions.api.CreateTupleExpression
import net.lanvofen.language.expressions.api.Expression
import net.lanvofen.language.expressions.api.FunctionCall
import net.lanvofen.language.expressions.api.GroupExpression
import net.lanvofen.language.expressions.api.IndexOperation
import net.lanvofen.language.expressions.api.LambdaExpression
import net.lanvofen.language.expressions.api.LiteralExpression
import net.lanvofen.language.expressions.api.MethodCall
import net.lanvofen.language.expressions.api.PropertyCall
import net.lanvofen.language.expressions.api.RootExpression
import net.lanvofen.language.expressions.api.TypeReference
import net.lanvofen.language.expressions.api.TypeTestExpression
import net.lanvofen.language.expressions.api.WhenExpression
import net.lanvofen.language.expressions.api.WhenOption
import net.lanvofen.language.expressions.api.WhenOptionElse
import net.lanvofen.language.expressions.api.WithExpression
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/** The handlers that the first commit's closures in this package hand on to: each one fails. */
class ExpressionsSyntaxAnalyser {
    /**
     * Each handler here throws and ignores its node, children and sentence, so no expression model
     * is built; the library's analyser instead builds the returned expression object from the
     * node's children.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("The AGL expressions language is not part of this stand-in")

    internal fun expression(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Expression = unsupported()
    internal fun rootExpression(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): RootExpression = unsupported()
    internal fun literalExpression(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): LiteralExpression? = unsupported()
    internal fun functionCall(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): FunctionCall = unsupported()
    internal fun constructorArguments(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<AssignmentStatement> = unsupported()
    internal fun tuple(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): CreateTupleExpression = unsupported()
    internal fun assignmentBlock(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<AssignmentStatement> = unsupported()
    internal fun assignmentList(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<AssignmentStatement> = unsupported()
    internal fun assignment(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AssignmentStatement = unsupported()
    internal fun propertyName(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): String = unsupported()
    internal fun grammarRuleIndex(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Int = unsupported()
    internal fun with(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): WithExpression = unsupported()
    internal fun when_(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): WhenExpression = unsupported()
    internal fun whenOption(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): WhenOption = unsupported()
    internal fun whenOptionElse(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): WhenOptionElse = unsupported()
    internal fun cast(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): CastExpression? = unsupported()
    internal fun typeTest(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): TypeTestExpression? = unsupported()
    internal fun group(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): GroupExpression? = unsupported()
    internal fun propertyCall(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): PropertyCall? = unsupported()
    internal fun methodCall(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): MethodCall? = unsupported()
    internal fun argumentList(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<Expression?>? = unsupported()
    internal fun lambda(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): LambdaExpression? = unsupported()
    internal fun propertyReference(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): String? = unsupported()
    internal fun methodReference(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): String? = unsupported()
    internal fun indexOperation(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): IndexOperation? = unsupported()
    internal fun indexList(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<Expression?>? = unsupported()
    internal fun typeReference(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): TypeReference? = unsupported()
    internal fun typeArgumentList(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<TypeReference?>? = unsupported()
}
