/*
 * Wraps the assignment method of a given ExpressionsSyntaxAnalyser as a Function3 returning a
 * single AssignmentStatement. The base records the name and full signature, and these must match
 * the declaration, including the non-list return type, for reflection on this reference to
 * resolve.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package net.lanvofen.language.expressions.processor

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

import net.lanvofen.language.expressions.api.AssignmentStatement
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Bound reference to ExpressionsSyntaxAnalyser.assignment, registered as a handler
internal class ExpressionsSyntaxAnalyserRegisterHandlersClosure15(receiver: Any?) :
    FunctionReferenceImpl(3, receiver, ExpressionsSyntaxAnalyser::class.java, "assignment", "assignment(Lnet/lanvofen/language/sppt/api/SpptDataNodeInfo;Ljava/util/List;Lnet/lanvofen/language/sentence/api/Sentence;)Lnet/lanvofen/language/expressions/api/AssignmentStatement;", 0), Function3<SpptDataNodeInfo, List<Any>, Sentence, AssignmentStatement> {
    /**
     * Builds one assignment statement from a node, unlike the list-returning assignment handlers.
     */
    override fun invoke(node: SpptDataNodeInfo, children: List<Any>, sentence: Sentence): AssignmentStatement {
        // Fails on the cast for a null or foreign receiver; otherwise it passes the result through
        // unchanged.
        return (this.receiver as ExpressionsSyntaxAnalyser).assignment(node, children, sentence)
    }
}
