/*
 * Binds ofType of the given ReferencesSyntaxAnalyser to a three-argument function type that
 * returns a PossiblyQualifiedName.
 */
package net.lanvofen.language.reference.processor

import net.lanvofen.language.base.api.PossiblyQualifiedName
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Handler reference to ReferencesSyntaxAnalyser.ofType
internal class ReferencesSyntaxAnalyserRegisterHandlersClosure19(private val receiver:ReferencesSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence)-> PossiblyQualifiedName {
    /**
     * Calls go to the single receiver captured at construction, with p1, p2 and p3 forwarded
     * unchanged.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): PossiblyQualifiedName {
        return receiver.ofType(p1,p2,p3)
    }
}
