// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the grammar model that AglGrammarSyntaxAnalyser builds.
package net.lanvofen.language.grammar.api

class GrammarDomain(val grammars: List<Grammar>)

class GrammarNamespace(val qualifiedName: String)

class GrammarReference(val nameOrQName: String)

class Grammar(val namespace: GrammarNamespace, val name: String, val extends: List<GrammarReference>) {
    val grammarRule = mutableListOf<GrammarRule>()
    val preferenceRule = mutableListOf<PreferenceRule>()
}

interface GrammarItem

open class GrammarRule(val name: String, val isSkip: Boolean, val isLeaf: Boolean, val rhs: RuleItem) : GrammarItem

class OverrideRule(name: String, isSkip: Boolean, isLeaf: Boolean, rhs: RuleItem, val overrideOperator: String) : GrammarRule(name, isSkip, isLeaf, rhs)

class PreferenceRule(val forItem: SimpleItem, val option: List<PreferenceOption>) : GrammarItem

class PreferenceOption(val spine: Spine, val choiceNumber: Pair<ChoiceIndicator, Int>, val onTerminals: List<SimpleItem>, val associativity: String)

class Spine(val parts: List<NonTerminal>)

enum class ChoiceIndicator { NONE, NUMBER }

interface RuleItem

interface ConcatenationItem : RuleItem

interface SimpleItem : ConcatenationItem

class EmptyRule : RuleItem

/** Alternatives separated by '|', '<' or '||': the stand-in's parser takes the first alternative that fits in every case. */
class Choice(val alternative: List<RuleItem>) : RuleItem

class Concatenation(val items: List<RuleItem>) : RuleItem

class Group(val groupedContent: RuleItem) : SimpleItem

/** max = -1: no upper bound. */
class SimpleList(val item: RuleItem, val min: Int, val max: Int) : ConcatenationItem

class SeparatedList(val item: RuleItem, val separator: RuleItem, val min: Int, val max: Int) : ConcatenationItem

class Terminal(val value: String, val isPattern: Boolean) : SimpleItem

class NonTerminal(val ruleName: String) : SimpleItem

class Embedded(val embeddedGrammarReference: GrammarReference, val embeddedGoal: NonTerminal) : SimpleItem

/** A rule name as the asmTransform closures name it. */
interface GrammarRuleName
