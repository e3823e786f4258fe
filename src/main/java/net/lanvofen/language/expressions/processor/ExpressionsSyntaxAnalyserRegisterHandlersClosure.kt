/*
 * Wraps the expression method of a given ExpressionsSyntaxAnalyser as a Function3 value. The base
 * constructor records the arity 3, the bound receiver, the owner class, and the method's name and
 * JVM signature, and these must match the target method for reflection on this reference to
 * resolve.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.expressions.processor

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.expressions.api.Expression
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Bound reference to ExpressionsSyntaxAnalyser.expression, registered as a handler
internal class ExpressionsSyntaxAnalyserRegisterHandlersClosure(receiver: Any?) :
    FunctionReferenceImpl(3, receiver, ExpressionsSyntaxAnalyser::class.java, "expression", "expression(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Lnet/lanvofen/language/expressions/api/Expression;", 0), Function3<SpptDataNodeInfo, List<Any>, Sentence, Expression> {
    /**
     * Arguments arrive in the target's order: node info, child values, sentence.
     */
    override fun invoke(node: SpptDataNodeInfo, children: List<Any>, sentence: Sentence): Expression {
        // Throws on the cast if the receiver is null or not an analyser. Otherwise it returns the
        // Expression unchanged.
        return (this.receiver as ExpressionsSyntaxAnalyser).expression(node, children, sentence)
    }
}
