/*
 * Lets the analyser's propertyTemplate method serve as a Function3 handler producing a single
 * PropertyTemplate.
 */
package net.lanvofen.language.m2mTransform.processor

import net.lanvofen.language.m2mTransform.api.PropertyTemplate
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class M2mTransformSyntaxAnalyserRegisterHandlersClosure31(private val receiver: M2mTransformSyntaxAnalyser) : Function3<SpptDataNodeInfo, List<Any?>,Sentence, PropertyTemplate> {
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>,p3: Sentence): PropertyTemplate {
        // Forwards all three arguments unchanged; keyed maps of these come from the
        // propertyTemplateBlock closure.
        return receiver.propertyTemplate(p1, p2,p3)
    }
}
