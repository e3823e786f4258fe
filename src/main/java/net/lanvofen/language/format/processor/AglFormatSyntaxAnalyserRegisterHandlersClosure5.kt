/*
 * Function object over node info, child values and sentence that yields an AglFormatRule by
 * delegating to the analyser it holds.
 */
package net.lanvofen.language.format.processor

import net.lanvofen.language.formatter.api.AglFormatRule
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglFormatSyntaxAnalyserRegisterHandlersClosure5(
    private val  analyser: AglFormatSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) -> AglFormatRule {

    /**
     * Forwards the arguments unchanged to the analyser's formatRule method.
     */
    override operator fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AglFormatRule {
        return analyser.formatRule(nodeInfo, children, sentence)
    }
}
