/*
 * Wraps a TypesSyntaxAnalyser as a function value that forwards parse-node data to its
 * typeArgumentList method.
 */
package net.lanvofen.language.types.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class TypesSyntaxAnalyserRegisterHandlersClosure22(private val receiver: Any) :
    (SpptDataNodeInfo, List<Any?>, Sentence) -> List<TypeRefInfo> {
    /**
     * The receiver is cast on every call, so a receiver of another type throws ClassCastException
     * here, not at construction.
     */
    override fun invoke(
        node: SpptDataNodeInfo,
        children: List<Any?>,
        sentence: Sentence
    ): List<TypeRefInfo> = (receiver as TypesSyntaxAnalyser).typeArgumentList(node, children, sentence)
}
