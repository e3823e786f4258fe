/*
 * Wraps the propertyName method of a given ExpressionsSyntaxAnalyser as a three-argument function
 * object. Its result is a String, which the signature string encodes as java/lang/String, rather
 * than an expression node.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.expressions.processor

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Bound reference to ExpressionsSyntaxAnalyser.propertyName, registered as a handler
internal class ExpressionsSyntaxAnalyserRegisterHandlersClosure16(receiver: Any?) :
    FunctionReferenceImpl(3, receiver, ExpressionsSyntaxAnalyser::class.java, "propertyName", "propertyName(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Ljava/lang/String;", 0), Function3<SpptDataNodeInfo, List<Any>, Sentence, String> {
    /**
     * Returns the name text produced by the analyser for this node.
     */
    override fun invoke(node: SpptDataNodeInfo, children: List<Any>, sentence: Sentence): String {
        // The receiver cast throws on null or another type; the string is returned as given.
        return (this.receiver as ExpressionsSyntaxAnalyser).propertyName(node, children, sentence)
    }
}
