/*
 * Wraps the analyser's grammarRuleName method as a function value of the three-argument type it
 * implements, returning its GrammarRuleName.
 */
package net.lanvofen.language.asmTransform.processor

import net.lanvofen.language.grammar.api.GrammarRuleName
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AsmTransformSyntaxAnalyserRegisterHandlersClosure13(
    val receiver: AsmTransformSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) ->GrammarRuleName {
    /**
     * Forwards all three arguments in order and keeps no state beyond the receiver.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): GrammarRuleName {
        return this@AsmTransformSyntaxAnalyserRegisterHandlersClosure13.receiver.grammarRuleName(p1, p2, p3)
    }
}
