@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.expressions.processor

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Bound reference to ExpressionsSyntaxAnalyser.grammarRuleIndex, registered as a handler
internal class ExpressionsSyntaxAnalyserRegisterHandlersClosure17(receiver: Any?) :
    FunctionReferenceImpl(3, receiver, ExpressionsSyntaxAnalyser::class.java, "grammarRuleIndex", "grammarRuleIndex(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)I", 0), Function3<SpptDataNodeInfo, List<Any>, Sentence, Int> {
    /**
     * When called through the generic Function3 interface, the int result is boxed to an Integer
     * object.
     */
    override fun invoke(node: SpptDataNodeInfo, children: List<Any>, sentence: Sentence): Int {
        // The receiver cast fails on null or a non-analyser; the index is forwarded unchanged.
        return (this.receiver as ExpressionsSyntaxAnalyser).grammarRuleIndex(node, children, sentence)
    }
}
