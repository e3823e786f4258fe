// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the model types of the expressions language that the closures name.
package net.lanvofen.language.expressions.api

interface Expression
interface AssignmentStatement
interface CastExpression
interface CreateTupleExpression
interface FunctionCall
interface GroupExpression
interface IndexOperation
interface LambdaExpression
interface LiteralExpression
interface MethodCall
interface NavigationExpression
interface PropertyCall
interface RootExpression
interface TypeReference
interface TypeTestExpression
interface WhenExpression
interface WhenOption
interface WhenOptionElse
interface WithExpression
