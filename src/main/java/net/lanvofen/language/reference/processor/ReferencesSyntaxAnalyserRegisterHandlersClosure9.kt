/*
 * Wraps referencesOpt of one ReferencesSyntaxAnalyser as a Function3 that returns a list of
 * ReferenceDefinitionDefault for the given node info, value list and sentence.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.reference.processor

import net.lanvofen.language.reference.asm.ReferenceDefinitionDefault
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class ReferencesSyntaxAnalyserRegisterHandlersClosure9(receiver:Any) : kotlin.jvm.internal.FunctionReferenceImpl(
    3,
    receiver,
    net.lanvofen.language.reference.processor.ReferencesSyntaxAnalyser::class.java,
    "referencesOpt",
    "referencesOpt(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Ljava/util/List;",
    0
), Function3<SpptDataNodeInfo, List<Any?>, Sentence,List<ReferenceDefinitionDefault>> {
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): List<ReferenceDefinitionDefault> {
        // The constructor takes the receiver as Any, so a receiver of the wrong type is only
        // caught by this cast, when the function is called.
        return (this.receiver as net.lanvofen.language.reference.processor.ReferencesSyntaxAnalyser).referencesOpt(p1,p2,p3)
    }
}
