/*
 * Binds the analyser's simpleItem method into a Function3 value. Once given a Grammar, its result
 * yields a SimpleItem rather than a general RuleItem.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.SimpleItem
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * Bound reference to [AglGrammarSyntaxAnalyser.simpleItem].
 */
internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure21(
    private val receiver: AglGrammarSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<*>, Sentence, (Grammar) -> SimpleItem> {
    /**
     * Each call forwards all three arguments to the same receiver and returns the function without
     * applying it.
     */
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<*>, sentence: Sentence): (Grammar) -> SimpleItem {
        return receiver.simpleItem(nodeInfo, children, sentence)
    }
}
