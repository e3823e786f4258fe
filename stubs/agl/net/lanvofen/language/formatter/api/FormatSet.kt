// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the model types of the format language that the closures name.
package net.lanvofen.language.formatter.api

interface FormatNamespace
interface FormatSet
interface AglFormatRule
interface FormatExpression
interface FormatExpressionWhen
interface FormatWhenOption
interface FormatWhenOptionElse
