/*
 * Adapts the receiver's group method to a function type taking node info, child values and
 * sentence, so that method can be passed around as a function value.
 */
package net.lanvofen.language.grammar.processor

import kotlin.jvm.functions.Function1

import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.RuleItem
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure32(private val receiver: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> Function1<Grammar, RuleItem> {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Function1<Grammar, RuleItem> {
        // The arguments go through unchanged; the result is a function that the caller must still
        // apply to a Grammar to get the RuleItem.
        return this@AglGrammarSyntaxAnalyserRegisterHandlersClosure32.receiver.group(nodeInfo, children, sentence)
    }
}
