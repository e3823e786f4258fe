// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the model types of the types language that the closures name.
package net.lanvofen.language.types.api

interface TypesNamespace
interface TypeDefinition
interface SingletonType
interface PrimitiveType
interface EnumType
interface ValueType
interface CollectionType
