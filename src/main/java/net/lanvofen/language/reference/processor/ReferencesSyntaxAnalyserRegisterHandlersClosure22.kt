/*
 * Wraps simpleTypeName of one ReferencesSyntaxAnalyser as a Function3: a node info, a list of
 * values and a sentence go in, and a SimpleName comes out.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.reference.processor

import net.lanvofen.language.base.api.SimpleName
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class ReferencesSyntaxAnalyserRegisterHandlersClosure22(receiver:Any) : kotlin.jvm.internal.FunctionReferenceImpl(
    3,
    receiver,
    net.lanvofen.language.reference.processor.ReferencesSyntaxAnalyser::class.java,
    "simpleTypeName",
    "simpleTypeName(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Lnet/lanvofen/language/base/api/SimpleName;",
    0
), Function3<SpptDataNodeInfo, List<Any?>, Sentence, SimpleName> {
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): SimpleName {
        // The receiver is cast on every call, so a receiver of any other type throws
        // ClassCastException here rather than at construction.
        return (this.receiver as net.lanvofen.language.reference.processor.ReferencesSyntaxAnalyser).simpleTypeName(p1,p2,p3)
    }
}
