/*
 * Function object over node info, child values and sentence that yields an Expression by
 * delegating to the analyser it holds.
 */
package net.lanvofen.language.format.processor

import net.lanvofen.language.expressions.api.Expression
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglFormatSyntaxAnalyserRegisterHandlersClosure11(
    private val  analyser: AglFormatSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) -> Expression {

    /**
     * Passes all three arguments through unchanged and does no checks of its own.
     */
    override operator fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Expression {
        return analyser.separator(nodeInfo, children, sentence)
    }
}
