/*
 * Adapts the receiver's grammar method to a function type taking node info, child values and
 * sentence, so that method can be passed around as a plain function value.
 */
package net.lanvofen.language.grammar.processor

import kotlin.jvm.functions.Function1

import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.GrammarNamespace
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure3(private val receiver: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> Function1<GrammarNamespace, Grammar> {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Function1<GrammarNamespace, Grammar> {
        // The arguments go through unchanged; the result is a function that the caller must still
        // apply to a GrammarNamespace to get the Grammar.
        return this@AglGrammarSyntaxAnalyserRegisterHandlersClosure3.receiver.grammar(nodeInfo, children, sentence)
    }
}
