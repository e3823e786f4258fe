/*
 * Wraps the assignmentBlock method of a given ExpressionsSyntaxAnalyser as a Function3. The JVM
 * signature ends in an erased java/util/List, while the Function3 type arguments declare
 * List<AssignmentStatement>. A change to the method's return type must therefore be mirrored in
 * both the string and the generic result.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.expressions.processor

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.expressions.api.AssignmentStatement
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Bound reference to ExpressionsSyntaxAnalyser.assignmentBlock, registered as a handler
internal class ExpressionsSyntaxAnalyserRegisterHandlersClosure13(receiver: Any?) :
    FunctionReferenceImpl(
        3,
        receiver,
        ExpressionsSyntaxAnalyser::class.java,
        "assignmentBlock",
        "assignmentBlock(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Ljava/util/List;",
        0
    ), Function3<SpptDataNodeInfo, List<Any>, Sentence, List<AssignmentStatement>> {
    /**
     * The result is the analyser's list of assignment statements for this block node.
     */
    override fun invoke(node: SpptDataNodeInfo, children: List<Any>, sentence: Sentence): List<AssignmentStatement> {
        // The receiver cast fails on a null or non-analyser receiver. The list is passed back
        // without copying.
        return (this.receiver as ExpressionsSyntaxAnalyser).assignmentBlock(node, children, sentence)
    }
}
