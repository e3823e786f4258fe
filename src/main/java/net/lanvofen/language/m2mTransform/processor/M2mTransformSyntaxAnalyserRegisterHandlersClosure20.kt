/*
 * Wraps the analyser's domainObjectRhs method as a three-argument function that returns a map from
 * SimpleName to PropertyTemplate. Node info, child values and the sentence go to the analyser
 * bound as receiver.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.m2mTransform.processor

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.base.api.SimpleName
import net.lanvofen.language.m2mTransform.api.PropertyTemplate
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * The descriptor records only java/util/Map as the return type, without the key and value types;
 * the Function3 type carries SimpleName and PropertyTemplate.
 */
internal class M2mTransformSyntaxAnalyserRegisterHandlersClosure20(
    receiver: Any?,
) : FunctionReferenceImpl(3, receiver, M2mTransformSyntaxAnalyser::class.java, "domainObjectRhs", "domainObjectRhs(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Ljava/util/Map;", 0),
    Function3<SpptDataNodeInfo, List<Any?>, Sentence, Map<SimpleName, PropertyTemplate>> {

    /**
     * The map from domainObjectRhs is returned without change. The cast throws if the receiver is
     * not an M2mTransformSyntaxAnalyser.
     */
    override fun invoke(
        p1: SpptDataNodeInfo,
        p2: List<Any?>,
        p3: Sentence,
    ): Map<SimpleName, PropertyTemplate> = (this.receiver as M2mTransformSyntaxAnalyser).domainObjectRhs(p1, p2, p3)

}
