/*
 * Makes the analyser's domainTemplate method a three-argument function returning a Pair of a
 * DomainSignature and a PropertyTemplateRhs. Node info, child values and the sentence are
 * forwarded to the analyser held as the bound receiver.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.m2mTransform.processor

import kotlin.Pair
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.m2mTransform.api.DomainSignature
import net.lanvofen.language.m2mTransform.api.PropertyTemplateRhs
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * The descriptor names only kotlin/Pair as the return type, since JVM descriptors carry no type
 * arguments; the Function3 type keeps the element types.
 */
internal class M2mTransformSyntaxAnalyserRegisterHandlersClosure17(
    receiver: Any?,
) : FunctionReferenceImpl(3, receiver, M2mTransformSyntaxAnalyser::class.java, "domainTemplate", "domainTemplate(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Lkotlin/Pair;", 0),
    Function3<SpptDataNodeInfo, List<Any?>, Sentence, Pair<DomainSignature, PropertyTemplateRhs>> {

    /**
     * The Pair from domainTemplate is returned as is. A receiver that is not an
     * M2mTransformSyntaxAnalyser fails the cast.
     */
    override fun invoke(
        p1: SpptDataNodeInfo,
        p2: List<Any?>,
        p3: Sentence,
    ): Pair<DomainSignature, PropertyTemplateRhs> = (this.receiver as M2mTransformSyntaxAnalyser).domainTemplate(p1, p2, p3)

}
