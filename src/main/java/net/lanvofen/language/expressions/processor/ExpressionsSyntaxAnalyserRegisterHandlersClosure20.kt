/*
 * Wraps the whenOption method of a given ExpressionsSyntaxAnalyser as a three-argument function
 * object yielding a WhenOption. The name and signature passed to the base must match the method's
 * declaration, including its WhenOption return type, for reflection on this reference to resolve.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.expressions.processor

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.expressions.api.WhenOption
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Bound reference to ExpressionsSyntaxAnalyser.whenOption, registered as a handler
internal class ExpressionsSyntaxAnalyserRegisterHandlersClosure20(receiver: Any?) :
    FunctionReferenceImpl(3, receiver, ExpressionsSyntaxAnalyser::class.java, "whenOption", "whenOption(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Lnet/lanvofen/language/expressions/api/WhenOption;", 0), Function3<SpptDataNodeInfo, List<Any>, Sentence, WhenOption> {
    /**
     * Builds one option of a when construct from a node and its children.
     */
    override fun invoke(node: SpptDataNodeInfo, children: List<Any>, sentence: Sentence): WhenOption {
        // The cast fails on a null or foreign receiver; the option is returned without further
        // work.
        return (this.receiver as ExpressionsSyntaxAnalyser).whenOption(node, children, sentence)
    }
}
