/*
 * Wraps the analyser's transformRule method as a three-argument function value returning an
 * AsmTransformationRule.
 */
package net.lanvofen.language.asmTransform.processor

import net.lanvofen.language.asmTransform.api.AsmTransformationRule
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AsmTransformSyntaxAnalyserRegisterHandlersClosure6(
    val receiver: AsmTransformSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) ->AsmTransformationRule {
    /**
     * Shares its return type with the wrappers for transformRuleRhs, expressionRule and
     * modifyRule, but forwards only to transformRule.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): AsmTransformationRule {
        return this@AsmTransformSyntaxAnalyserRegisterHandlersClosure6.receiver.transformRule(p1, p2, p3)
    }
}
