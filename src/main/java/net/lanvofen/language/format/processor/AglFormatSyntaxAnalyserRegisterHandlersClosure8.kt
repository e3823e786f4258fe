/*
 * Function object over node info, child values and sentence that yields a FormatWhenOption by
 * delegating to the analyser it holds.
 */
package net.lanvofen.language.format.processor

import net.lanvofen.language.formatter.api.FormatWhenOption
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglFormatSyntaxAnalyserRegisterHandlersClosure8(
    private val  analyser: AglFormatSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) -> FormatWhenOption {

    /**
     * Arguments pass through unchanged to the analyser's whenOption method.
     */
    override operator fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): FormatWhenOption {
        return analyser.whenOption(nodeInfo, children, sentence)
    }
}
