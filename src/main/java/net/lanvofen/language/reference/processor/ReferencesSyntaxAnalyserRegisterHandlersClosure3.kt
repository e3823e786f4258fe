/*
 * Wraps declarations of one ReferencesSyntaxAnalyser as a Function3 that yields another function,
 * from a CrossReferenceNamespace to a DeclarationsForNamespaceDefault.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.reference.processor

import net.lanvofen.language.reference.api.CrossReferenceNamespace
import net.lanvofen.language.reference.asm.DeclarationsForNamespaceDefault
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * The name and JVM descriptor strings must match the real signature of declarations, because
 * Kotlin callable references use them for reflection and equality.
 */
internal class ReferencesSyntaxAnalyserRegisterHandlersClosure3(receiver:Any) : kotlin.jvm.internal.FunctionReferenceImpl(
    3,
    receiver,
    net.lanvofen.language.reference.processor.ReferencesSyntaxAnalyser::class.java,
    "declarations",
    "declarations(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Lkotlin/jvm/functions/Function1;",
    0
), Function3<SpptDataNodeInfo, List<Any?>, Sentence,Function1<CrossReferenceNamespace,DeclarationsForNamespaceDefault>> {
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): Function1<CrossReferenceNamespace, DeclarationsForNamespaceDefault> {
        // The inner function is returned unapplied, and the caller supplies the namespace later.
        return (this.receiver as net.lanvofen.language.reference.processor.ReferencesSyntaxAnalyser).declarations(p1,p2,p3)
    }
}
