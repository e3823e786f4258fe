// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the model types of the m2mTransform language that the closures name.
package net.lanvofen.language.m2mTransform.api

interface M2mTransformDomain
interface M2mTransformNamespace
interface M2mTransformRuleSet
interface M2MTransformRelation
interface M2MTransformMapping
interface M2MTransformTable
interface VariableDefinition
interface DomainSignature
interface PropertyTemplateRhs
interface PropertyTemplateExpression
interface PropertyTemplate
interface ObjectTemplate
interface CollectionTemplate
