/*
 * Exposes namespace on one ReferencesSyntaxAnalyser as a function of node info, child values and
 * sentence that returns a CrossReferenceNamespace.
 */
package net.lanvofen.language.reference.processor

import net.lanvofen.language.reference.api.CrossReferenceNamespace
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Handler reference to ReferencesSyntaxAnalyser.namespace
internal class ReferencesSyntaxAnalyserRegisterHandlersClosure2(private val receiver:ReferencesSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence)-> CrossReferenceNamespace {
    /**
     * Performs no processing of its own; the namespace value and any exception come entirely from
     * receiver.namespace.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): CrossReferenceNamespace {
        return receiver.namespace(p1,p2,p3)
    }
}
