// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the model classes of the cross-reference language that the closures name.
package net.lanvofen.language.reference.asm

class CrossReferenceDomainDefault
class DeclarationsForNamespaceDefault
class IdentifiableDefault
class ReferenceDefinitionDefault
class ScopeDefinitionDefault
class ReferenceExpressionCollectionDefault
class ReferenceExpressionPropertyDefault
abstract class ReferenceExpressionAbstract
