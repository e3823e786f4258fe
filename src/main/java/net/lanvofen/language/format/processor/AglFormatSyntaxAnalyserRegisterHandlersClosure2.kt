/*
 * Function object over node info, child values and sentence that yields a FormatNamespace from the
 * analyser it holds.
 */
package net.lanvofen.language.format.processor

import net.lanvofen.language.formatter.api.FormatNamespace
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglFormatSyntaxAnalyserRegisterHandlersClosure2(
    private val  analyser: AglFormatSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) -> FormatNamespace {

    /**
     * Arguments go through unchanged, and the analyser's namespace result is returned as is.
     */
    override operator fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): FormatNamespace {
        return analyser.namespace(nodeInfo, children, sentence)
    }
}
