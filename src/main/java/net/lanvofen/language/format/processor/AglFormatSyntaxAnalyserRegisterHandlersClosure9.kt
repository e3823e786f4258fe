/*
 * Function object over node info, child values and sentence that yields a FormatWhenOptionElse by
 * delegating to the analyser it holds.
 */
package net.lanvofen.language.format.processor

import net.lanvofen.language.formatter.api.FormatWhenOptionElse
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglFormatSyntaxAnalyserRegisterHandlersClosure9(
    private val  analyser: AglFormatSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) -> FormatWhenOptionElse {

    /**
     * Arguments pass through unchanged to the analyser's whenOptionElse method.
     */
    override operator fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): FormatWhenOptionElse {
        return analyser.whenOptionElse(nodeInfo, children, sentence)
    }
}
