/*
 * Wraps the analyser's domainTemplateRhs method as a Function3 whose result is typed only as Any.
 * It passes node info, child values and the sentence to the bound analyser.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.m2mTransform.processor

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * The descriptor's return type is java/lang/Object, which matches the Any result, so callers must
 * check the result type themselves.
 */
internal class M2mTransformSyntaxAnalyserRegisterHandlersClosure18(
    receiver: Any?,
) : FunctionReferenceImpl(3, receiver, M2mTransformSyntaxAnalyser::class.java, "domainTemplateRhs", "domainTemplateRhs(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Ljava/lang/Object;", 0),
    Function3<SpptDataNodeInfo, List<Any?>, Sentence, Any> {

    /**
     * The result of domainTemplateRhs is passed through untouched. The cast throws for a receiver
     * of the wrong type.
     */
    override fun invoke(
        p1: SpptDataNodeInfo,
        p2: List<Any?>,
        p3: Sentence,
    ): Any = (this.receiver as M2mTransformSyntaxAnalyser).domainTemplateRhs(p1, p2, p3)

}
