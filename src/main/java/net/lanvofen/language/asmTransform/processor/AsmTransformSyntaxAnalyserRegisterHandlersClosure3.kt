/*
 * Wraps the analyser's asmTransform method as a function value whose result is itself a function
 * from AsmTransformNamespace to AsmTransformRuleSet, so the rule set is not built until a
 * namespace is supplied.
 */
package net.lanvofen.language.asmTransform.processor

import net.lanvofen.language.asmTransform.api.AsmTransformNamespace
import net.lanvofen.language.asmTransform.api.AsmTransformRuleSet
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AsmTransformSyntaxAnalyserRegisterHandlersClosure3(
    val receiver: AsmTransformSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) ->Function1<AsmTransformNamespace, AsmTransformRuleSet> {
    /**
     * Returns the inner function without applying it, and the caller must invoke it with a
     * namespace to get the rule set.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): Function1<AsmTransformNamespace, AsmTransformRuleSet> {
        return this@AsmTransformSyntaxAnalyserRegisterHandlersClosure3.receiver.asmTransform(p1, p2, p3)
    }
}
