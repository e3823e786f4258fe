/*
 * Exposes methodCall of one ExpressionsSyntaxAnalyser as a Function3 object. invoke only
 * delegates, so any checks or building of the MethodCall happen inside methodCall itself.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.expressions.processor

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.expressions.api.MethodCall
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * The JVM signature string names SpptDataNodeInfo, List and Sentence as parameters and MethodCall
 * as the result, matching invoke below.
 */
internal class ExpressionsSyntaxAnalyserRegisterHandlersClosure26(receiver: Any?) :
    FunctionReferenceImpl(3, receiver, ExpressionsSyntaxAnalyser::class.java, "methodCall", "methodCall(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Lnet/lanvofen/language/expressions/api/MethodCall;", 0),
    Function3<SpptDataNodeInfo, List<Any?>, Sentence, MethodCall?> {
    override fun invoke(
        p1: SpptDataNodeInfo,
        p2: List<Any?>,
        p3: Sentence
    ): MethodCall? {
        return (this.receiver as ExpressionsSyntaxAnalyser).methodCall(p1, p2, p3)
    }
}
