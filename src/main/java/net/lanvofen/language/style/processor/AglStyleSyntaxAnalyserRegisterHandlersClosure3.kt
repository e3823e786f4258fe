/*
 * Adapts the analyser's styleSet method into a Function3 value whose result is itself a function.
 */
package net.lanvofen.language.style.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo
import net.lanvofen.language.style.asm.StyleNamespaceDefault

internal class AglStyleSyntaxAnalyserRegisterHandlersClosure3(
    val receiver: AglStyleSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<Any?>, Sentence, ((StyleNamespaceDefault) -> Unit)?> {
    /**
     * The returned value is a function, or null, that acts on a StyleNamespaceDefault; this call
     * only fetches it and never applies it.
     */
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): ((StyleNamespaceDefault) -> Unit)? {
        return receiver.styleSet(nodeInfo, children, sentence)
    }
}
