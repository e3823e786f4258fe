// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the types language's syntax analyser, declared only (the program loads no types text).
@file:Suppress("UNUSED_PARAMETER")

package net.lanvofen.language.types.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo
import net.lanvofen.language.types.api.CollectionType
import net.lanvofen.language.types.api.EnumType
import net.lanvofen.language.types.api.PrimitiveType
import net.lanvofen.language.types.api.SingletonType
import net.lanvofen.language.types.api.TypeDefinition
import net.lanvofen.language.types.api.TypesNamespace
import net.lanvofen.language.types.api.ValueType

/** The handlers that the first commit's closures in this package hand on to: each one fails. */
class TypesSyntaxAnalyser {
    private fun unsupported(): Nothing = throw UnsupportedOperationException("The AGL types language is not part of this stand-in")

    internal fun definition(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (TypesNamespace) -> TypeDefinition = unsupported()
    internal fun singletonDefinition(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (TypesNamespace) -> SingletonType = unsupported()
    internal fun primitiveDefinition(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (TypesNamespace) -> PrimitiveType = unsupported()
    internal fun enumDefinition(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (TypesNamespace) -> EnumType = unsupported()
    internal fun enumLiterals(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<String> = unsupported()
    internal fun valueDefinition(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (TypesNamespace) -> ValueType = unsupported()
    internal fun collectionDefinition(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (TypesNamespace) -> CollectionType = unsupported()
    internal fun typeArgumentList(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<TypeRefInfo> = unsupported()
}

/** A type argument of a types text. */
class TypeRefInfo
