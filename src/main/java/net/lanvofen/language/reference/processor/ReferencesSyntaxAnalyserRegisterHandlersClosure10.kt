/*
 * Lets the references method of a single ReferencesSyntaxAnalyser be handed around as a
 * three-parameter function that yields a List of ReferenceDefinitionDefault.
 */
package net.lanvofen.language.reference.processor

import net.lanvofen.language.reference.asm.ReferenceDefinitionDefault
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Handler reference to ReferencesSyntaxAnalyser.references
internal class ReferencesSyntaxAnalyserRegisterHandlersClosure10(private val receiver:ReferencesSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence)-> List<ReferenceDefinitionDefault> {
    /**
     * Only delegates: p1, p2 and p3 reach receiver.references untouched, and the list it builds is
     * returned as is.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): List<ReferenceDefinitionDefault> {
        return receiver.references(p1,p2,p3)
    }
}
