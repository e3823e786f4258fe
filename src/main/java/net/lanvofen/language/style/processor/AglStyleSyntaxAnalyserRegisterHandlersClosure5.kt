/*
 * Adapts the analyser's metaRule method into a Function3 value that yields an AglStyleMetaRule or
 * null.
 */
package net.lanvofen.language.style.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo
import net.lanvofen.language.style.api.AglStyleMetaRule

internal class AglStyleSyntaxAnalyserRegisterHandlersClosure5(
    val receiver: AglStyleSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<Any?>, Sentence, AglStyleMetaRule?> {
    /**
     * The receiver is fixed at construction, so every call reaches metaRule on that same analyser
     * instance.
     */
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AglStyleMetaRule? {
        return receiver.metaRule(nodeInfo, children, sentence)
    }
}
