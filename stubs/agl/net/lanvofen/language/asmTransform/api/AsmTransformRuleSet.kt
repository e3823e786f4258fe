// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the model types of the asmTransform language that the closures name.
package net.lanvofen.language.asmTransform.api

interface AsmTransformNamespace
interface AsmTransformRuleSet
interface AsmTransformationRule
