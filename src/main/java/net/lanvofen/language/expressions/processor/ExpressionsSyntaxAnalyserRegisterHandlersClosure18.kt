/*
 * Wraps the with method of a given ExpressionsSyntaxAnalyser as a Function3 returning a
 * WithExpression. The base receives the name and signature, which must match that member exactly
 * for reflection on this reference.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.expressions.processor

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.expressions.api.WithExpression
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Bound reference to ExpressionsSyntaxAnalyser.with, registered as a handler
internal class ExpressionsSyntaxAnalyserRegisterHandlersClosure18(receiver: Any?) :
    FunctionReferenceImpl(3, receiver, ExpressionsSyntaxAnalyser::class.java, "with", "with(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Lnet/lanvofen/language/expressions/api/WithExpression;", 0), Function3<SpptDataNodeInfo, List<Any>, Sentence, WithExpression> {
    /**
     * The arguments follow the target's order: node info, child values, sentence.
     */
    override fun invoke(node: SpptDataNodeInfo, children: List<Any>, sentence: Sentence): WithExpression {
        // Qualifying the call with the cast receiver makes with resolve to the analyser's member,
        // not to the standard library function of that name.
        return (this.receiver as ExpressionsSyntaxAnalyser).with(node, children, sentence)
    }
}
