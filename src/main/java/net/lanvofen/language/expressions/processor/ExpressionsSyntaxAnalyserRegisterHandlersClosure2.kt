/*
 * Wraps the rootExpression method of a given ExpressionsSyntaxAnalyser as a Function3 whose result
 * is a RootExpression. The base constructor records the arity, receiver, owner, name and JVM
 * signature, and the last two must exactly match the method's declaration for reflection on the
 * reference.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.expressions.processor

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.expressions.api.RootExpression
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Bound reference to ExpressionsSyntaxAnalyser.rootExpression, registered as a handler
internal class ExpressionsSyntaxAnalyserRegisterHandlersClosure2(receiver: Any?) :
    FunctionReferenceImpl(
        3,
        receiver,
        ExpressionsSyntaxAnalyser::class.java,
        "rootExpression",
        "rootExpression(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Lnet/lanvofen/language/expressions/api/RootExpression;",
        0
    ), Function3<SpptDataNodeInfo, List<Any>, Sentence, RootExpression> {
    /**
     * The argument order matches rootExpression so that callers can treat this object as the
     * method itself.
     */
    override fun invoke(node: SpptDataNodeInfo, children: List<Any>, sentence: Sentence): RootExpression {
        // A null or non-analyser receiver makes the cast throw. Otherwise the RootExpression is
        // returned as produced.
        return (this.receiver as ExpressionsSyntaxAnalyser).rootExpression(node, children, sentence)
    }
}
