/*
 * Wraps the when_ method of a given ExpressionsSyntaxAnalyser as a three-argument function object
 * returning a WhenExpression. The name string keeps the trailing underscore, since when is a
 * Kotlin keyword and the declared method is named when_.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.expressions.processor

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.expressions.api.WhenExpression
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Bound reference to ExpressionsSyntaxAnalyser.when_, registered as a handler
internal class ExpressionsSyntaxAnalyserRegisterHandlersClosure19(receiver: Any?) :
    FunctionReferenceImpl(3, receiver, ExpressionsSyntaxAnalyser::class.java, "when_", "when_(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Lnet/lanvofen/language/expressions/api/WhenExpression;", 0), Function3<SpptDataNodeInfo, List<Any>, Sentence, WhenExpression> {
    /**
     * Takes the same node, children and sentence that when_ expects.
     */
    override fun invoke(node: SpptDataNodeInfo, children: List<Any>, sentence: Sentence): WhenExpression {
        // The receiver cast throws if it is null or not an analyser; the WhenExpression passes
        // through unchanged.
        return (this.receiver as ExpressionsSyntaxAnalyser).when_(node, children, sentence)
    }
}
