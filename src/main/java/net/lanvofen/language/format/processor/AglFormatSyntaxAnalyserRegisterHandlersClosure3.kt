/*
 * Function object that, given node info, child values and sentence, yields a function still
 * awaiting a FormatNamespace before it can produce a FormatSet.
 */
package net.lanvofen.language.format.processor

import net.lanvofen.language.formatter.api.FormatNamespace
import net.lanvofen.language.formatter.api.FormatSet
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglFormatSyntaxAnalyserRegisterHandlersClosure3(
    private val  analyser: AglFormatSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) -> (FormatNamespace) -> FormatSet {

    /**
     * Nothing is built until the caller applies the returned function to a namespace.
     */
    override operator fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (FormatNamespace) -> FormatSet {
        return analyser.definition(nodeInfo, children, sentence)
    }
}
