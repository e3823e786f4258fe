/*
 * Turns the analyser's tableRule method into a Function3 value that yields an M2MTransformTable
 * from node info, child values and the sentence. The analyser is held as the bound receiver and
 * cast back at each call.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.m2mTransform.processor

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.m2mTransform.api.M2MTransformTable
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * The descriptor records tableRule's parameter types and its M2MTransformTable return type.
 */
internal class M2mTransformSyntaxAnalyserRegisterHandlersClosure12(
    receiver: Any?,
) : FunctionReferenceImpl(3, receiver, M2mTransformSyntaxAnalyser::class.java, "tableRule", "tableRule(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Lnet/lanvofen/language/m2mTransform/api/M2MTransformTable;", 0),
    Function3<SpptDataNodeInfo, List<Any?>, Sentence, M2MTransformTable> {

    /**
     * The receiver is cast on each call, so a receiver that is not an M2mTransformSyntaxAnalyser
     * fails here rather than at construction.
     */
    override fun invoke(
        p1: SpptDataNodeInfo,
        p2: List<Any?>,
        p3: Sentence,
    ): M2MTransformTable = (this.receiver as M2mTransformSyntaxAnalyser).tableRule(p1, p2, p3)

}
