/*
 * Function object over node info, child values and sentence that yields a FormatExpressionWhen by
 * delegating to the analyser it holds.
 */
package net.lanvofen.language.format.processor

import net.lanvofen.language.formatter.api.FormatExpressionWhen
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglFormatSyntaxAnalyserRegisterHandlersClosure7(
    private val  analyser: AglFormatSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) -> FormatExpressionWhen {

    /**
     * Arguments pass through unchanged to the analyser's whenExpression method.
     */
    override operator fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): FormatExpressionWhen {
        return analyser.whenExpression(nodeInfo, children, sentence)
    }
}
