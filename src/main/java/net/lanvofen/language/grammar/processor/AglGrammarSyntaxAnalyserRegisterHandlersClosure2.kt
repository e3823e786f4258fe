/*
 * Wraps one analyser's namespace method as a Function3 value that returns a GrammarNamespace
 * directly, with no step that depends on a Grammar.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.GrammarNamespace
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * Bound reference to [AglGrammarSyntaxAnalyser.namespace].
 */
internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure2(
    private val receiver: AglGrammarSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<*>, Sentence, GrammarNamespace> {
    /**
     * The arguments are forwarded in their given order, and the namespace is returned unmodified.
     */
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<*>, sentence: Sentence): GrammarNamespace {
        return receiver.namespace(nodeInfo, children, sentence)
    }
}
