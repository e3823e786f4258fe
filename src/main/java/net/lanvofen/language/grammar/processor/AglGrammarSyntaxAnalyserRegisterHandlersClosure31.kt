/*
 * Adapts the receiver's simpleList method to a function type taking node info, child values and
 * sentence, so that method can be passed around as a plain function value.
 */
package net.lanvofen.language.grammar.processor

import kotlin.jvm.functions.Function1

import net.lanvofen.language.grammar.api.ConcatenationItem
import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure31(private val receiver: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> Function1<Grammar, ConcatenationItem> {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Function1<Grammar, ConcatenationItem> {
        // The arguments go through unchanged; the result is a function that the caller must still
        // apply to a Grammar to get the ConcatenationItem.
        return this@AglGrammarSyntaxAnalyserRegisterHandlersClosure31.receiver.simpleList(nodeInfo, children, sentence)
    }
}
