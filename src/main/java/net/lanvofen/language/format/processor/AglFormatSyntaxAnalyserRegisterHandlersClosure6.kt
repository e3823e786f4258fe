/*
 * Function object over node info, child values and sentence that yields a FormatExpression by
 * delegating to the analyser it holds.
 */
package net.lanvofen.language.format.processor

import net.lanvofen.language.formatter.api.FormatExpression
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglFormatSyntaxAnalyserRegisterHandlersClosure6(
    private val  analyser: AglFormatSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) -> FormatExpression {

    /**
     * No arguments are altered; the analyser's result is returned directly.
     */
    override operator fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): FormatExpression {
        return analyser.formatExpression(nodeInfo, children, sentence)
    }
}
