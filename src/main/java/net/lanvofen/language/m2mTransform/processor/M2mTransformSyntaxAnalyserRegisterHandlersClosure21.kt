/*
 * Exposes the analyser's domainAssignment method as a Function3 returning a Pair of a
 * DomainSignature and an Expression. Node info, child values and the sentence pass unchanged to
 * the analyser bound as receiver when this object was built.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.m2mTransform.processor

import kotlin.Pair
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.expressions.api.Expression
import net.lanvofen.language.m2mTransform.api.DomainSignature
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * The descriptor gives only kotlin/Pair as the return type; the DomainSignature and Expression
 * element types appear only in the Function3 type.
 */
internal class M2mTransformSyntaxAnalyserRegisterHandlersClosure21(
    receiver: Any?,
) : FunctionReferenceImpl(3, receiver, M2mTransformSyntaxAnalyser::class.java, "domainAssignment", "domainAssignment(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Lkotlin/Pair;", 0),
    Function3<SpptDataNodeInfo, List<Any?>, Sentence, Pair<DomainSignature, Expression>> {

    /**
     * Delegates to domainAssignment and returns its Pair as is; a receiver of another type fails
     * the cast.
     */
    override fun invoke(
        p1: SpptDataNodeInfo,
        p2: List<Any?>,
        p3: Sentence,
    ): Pair<DomainSignature, Expression> = (this.receiver as M2mTransformSyntaxAnalyser).domainAssignment(p1, p2, p3)

}
