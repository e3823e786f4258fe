// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: turns the parse tree of a grammar text into the grammar model.
@file:Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")

package net.lanvofen.language.grammar.processor

import kotlin.jvm.functions.Function1

import net.lanvofen.language.agl.TerminalRule
import net.lanvofen.language.grammar.api.ChoiceIndicator
import net.lanvofen.language.grammar.api.Choice
import net.lanvofen.language.grammar.api.Concatenation
import net.lanvofen.language.grammar.api.ConcatenationItem
import net.lanvofen.language.grammar.api.Embedded
import net.lanvofen.language.grammar.api.EmptyRule
import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.GrammarDomain
import net.lanvofen.language.grammar.api.GrammarItem
import net.lanvofen.language.grammar.api.GrammarNamespace
import net.lanvofen.language.grammar.api.GrammarReference
import net.lanvofen.language.grammar.api.GrammarRule
import net.lanvofen.language.grammar.api.Group
import net.lanvofen.language.grammar.api.NonTerminal
import net.lanvofen.language.grammar.api.OverrideRule
import net.lanvofen.language.grammar.api.PreferenceOption
import net.lanvofen.language.grammar.api.PreferenceRule
import net.lanvofen.language.grammar.api.RuleItem
import net.lanvofen.language.grammar.api.SeparatedList
import net.lanvofen.language.grammar.api.SimpleItem
import net.lanvofen.language.grammar.api.SimpleList
import net.lanvofen.language.grammar.api.Spine
import net.lanvofen.language.grammar.api.Terminal
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SharedPackedParseTree
import net.lanvofen.language.sppt.api.SpptDataNode
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * Walks the tree of a grammar text (see AglGrammar) bottom up and calls the handler registered for each rule with the
 * values of the node's children: the text for a leaf, the value or null for an optional item, a list for a list.
 * Items that need the grammar they belong to are functions of it; a rule's Boolean says whether it is a preference rule.
 */
class AglGrammarSyntaxAnalyser {
    private val handlers = HashMap<String, (SpptDataNodeInfo, List<Any?>, Sentence) -> Any?>()

    init {
        registerHandlers()
    }

    private fun register(rule: String, handler: (SpptDataNodeInfo, List<Any?>, Sentence) -> Any?) {
        handlers[rule] = handler
    }

    private fun registerHandlers() {
        register("unit", AglGrammarSyntaxAnalyserRegisterHandlersClosure(this))
        register("namespace", AglGrammarSyntaxAnalyserRegisterHandlersClosure2(this))
        register("grammar", AglGrammarSyntaxAnalyserRegisterHandlersClosure3(this))
        register("extends", AglGrammarSyntaxAnalyserRegisterHandlersClosure4(this))
        register("rules", AglGrammarSyntaxAnalyserRegisterHandlersClosure5(this))
        register("rule", AglGrammarSyntaxAnalyserRegisterHandlersClosure6(this))
        register("grammarRule", AglGrammarSyntaxAnalyserRegisterHandlersClosure7(this))
        register("overrideRule", AglGrammarSyntaxAnalyserRegisterHandlersClosure8(this))
        register("overrideOperator", AglGrammarSyntaxAnalyserRegisterHandlersClosure9(this))
        register("preferenceRule", AglGrammarSyntaxAnalyserRegisterHandlersClosure10(this))
        register("ruleTypeLabels", AglGrammarSyntaxAnalyserRegisterHandlersClosure11(this))
        register("rhs", AglGrammarSyntaxAnalyserRegisterHandlersClosure12(this))
        register("empty", AglGrammarSyntaxAnalyserRegisterHandlersClosure13(this))
        register("choice", AglGrammarSyntaxAnalyserRegisterHandlersClosure14(this))
        register("simpleChoice", AglGrammarSyntaxAnalyserRegisterHandlersClosure15(this))
        register("priorityChoice", AglGrammarSyntaxAnalyserRegisterHandlersClosure16(this))
        register("ambiguousChoice", AglGrammarSyntaxAnalyserRegisterHandlersClosure17(this))
        register("concatenation", AglGrammarSyntaxAnalyserRegisterHandlersClosure18(this))
        register("concatenationItem", AglGrammarSyntaxAnalyserRegisterHandlersClosure19(this))
        register("simpleItemOrGroup", AglGrammarSyntaxAnalyserRegisterHandlersClosure20(this))
        register("simpleItem", AglGrammarSyntaxAnalyserRegisterHandlersClosure21(this))
        register("listOfItems", AglGrammarSyntaxAnalyserRegisterHandlersClosure22(this))
        register("multiplicity", AglGrammarSyntaxAnalyserRegisterHandlersClosure23(this))
        register("range", AglGrammarSyntaxAnalyserRegisterHandlersClosure24(this))
        register("rangeUnBraced", AglGrammarSyntaxAnalyserRegisterHandlersClosure25(this))
        register("rangeBraced", AglGrammarSyntaxAnalyserRegisterHandlersClosure26(this))
        register("rangeMaxOpt", AglGrammarSyntaxAnalyserRegisterHandlersClosure27(this))
        register("rangeMax", AglGrammarSyntaxAnalyserRegisterHandlersClosure28(this))
        register("rangeMaxBounded", AglGrammarSyntaxAnalyserRegisterHandlersClosure29(this))
        register("rangeMaxUnbounded", AglGrammarSyntaxAnalyserRegisterHandlersClosure30(this))
        register("simpleList", AglGrammarSyntaxAnalyserRegisterHandlersClosure31(this))
        register("group", AglGrammarSyntaxAnalyserRegisterHandlersClosure32(this))
        register("groupedContent", AglGrammarSyntaxAnalyserRegisterHandlersClosure33(this))
        register("separatedList", AglGrammarSyntaxAnalyserRegisterHandlersClosure34(this))
        register("nonTerminal", AglGrammarSyntaxAnalyserRegisterHandlersClosure35(this))
        register("embedded", AglGrammarSyntaxAnalyserRegisterHandlersClosure36(this))
        register("terminal", AglGrammarSyntaxAnalyserRegisterHandlersClosure37(this))
        register("preferenceOption", AglGrammarSyntaxAnalyserRegisterHandlersClosure38(this))
        register("spine", AglGrammarSyntaxAnalyserRegisterHandlersClosure39(this))
        register("choiceNumber", AglGrammarSyntaxAnalyserRegisterHandlersClosure40(this))
        register("terminalList", AglGrammarSyntaxAnalyserRegisterHandlersClosure41(this))
        register("associativity", AglGrammarSyntaxAnalyserRegisterHandlersClosure42(this))
    }

    fun transform(sppt: SharedPackedParseTree, sentence: Sentence) = value(sppt.treeData.root, sentence) as GrammarDomain

    private fun value(node: SpptDataNode, sentence: Sentence): Any? {
        if (node.rule is TerminalRule) return sentence.text.substring(node.startPosition, node.nextInputNoSkip)
        val tag = node.rule.tag
        val children = node.children.map { value(it, sentence) }
        return when {
            tag == "<GOAL>" -> children[0]
            tag.startsWith("§") -> if (tag.substringAfterLast("§").startsWith("opt")) children.firstOrNull() else children
            else -> handlers.getValue(tag)(SpptDataNodeInfo(node), children, sentence)
        }
    }

    /** The items of a separated list, without the separators. */
    private fun <T> items(children: Any?) = (children as List<Any?>).filterIndexed { index, _ -> index % 2 == 0 } as List<T>

    /** The type that some handlers declare; Kotlin's function types are this interface on the JVM. */
    private fun <P, R> function(function: (P) -> R) = function as Function1<P, R>

    private fun multiplicity(children: List<Any?>, index: Int) = children[index] as Pair<Int, Int>

    // unit = namespace grammar+
    internal fun unit(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): GrammarDomain {
        val namespace = children[0] as GrammarNamespace
        return GrammarDomain((children[1] as List<(GrammarNamespace) -> Grammar>).map { it(namespace) })
    }

    // namespace = 'namespace' QUALIFIED_NAME
    internal fun namespace(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = GrammarNamespace(children[1] as String)

    // grammar = 'grammar' IDENTIFIER extends? '{' rules '}'
    internal fun grammar(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Function1<GrammarNamespace, Grammar> {
        val extends = children[2] as ((GrammarNamespace) -> List<GrammarReference>)?
        val rules = children[4] as List<Pair<Boolean, (Grammar) -> GrammarItem>>
        return function { namespace: GrammarNamespace ->
            Grammar(namespace, children[1] as String, extends?.invoke(namespace) ?: emptyList()).also { grammar ->
                rules.forEach { (isPreference, item) ->
                    if (isPreference) grammar.preferenceRule += item(grammar) as PreferenceRule else grammar.grammarRule += item(grammar) as GrammarRule
                }
            }
        }
    }

    // extends = ':' [QUALIFIED_NAME / ',']+
    internal fun extends(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (GrammarNamespace) -> List<GrammarReference> {
        val names = items<String>(children[1])
        return { names.map { GrammarReference(it) } }
    }

    // rules = rule+
    internal fun rules(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children as List<Pair<Boolean, (Grammar) -> GrammarItem>>

    // rule = grammarRule | overrideRule | preferenceRule
    internal fun rule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children[0] as Pair<Boolean, (Grammar) -> GrammarItem>

    // grammarRule = ruleTypeLabels IDENTIFIER '=' rhs ';'
    internal fun grammarRule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Pair<Boolean, (Grammar) -> GrammarRule> {
        val labels = children[0] as List<String>
        val rhs = children[3] as (Grammar) -> RuleItem
        return Pair(false, { grammar: Grammar -> GrammarRule(children[1] as String, "skip" in labels, "leaf" in labels, rhs(grammar)) })
    }

    // overrideRule = 'override' ruleTypeLabels IDENTIFIER overrideOperator rhs ';'
    internal fun overrideRule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Pair<Boolean, (Grammar) -> OverrideRule> {
        val labels = children[1] as List<String>
        val rhs = children[4] as (Grammar) -> RuleItem
        return Pair(false, { grammar: Grammar -> OverrideRule(children[2] as String, "skip" in labels, "leaf" in labels, rhs(grammar), children[3] as String) })
    }

    // overrideOperator = '==' | '=' | '+=|'
    internal fun overrideOperator(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children[0] as String

    // preferenceRule = 'preference' simpleItem '{' preferenceOption+ '}'
    internal fun preferenceRule(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Pair<Boolean, (Grammar) -> PreferenceRule> {
        val item = children[1] as (Grammar) -> SimpleItem
        val options = children[3] as List<(Grammar) -> PreferenceOption>
        return Pair(true, { grammar: Grammar -> PreferenceRule(item(grammar), options.map { it(grammar) }) })
    }

    // ruleTypeLabels = 'skip'? 'leaf'?
    internal fun ruleTypeLabels(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children.filterIsInstance<String>()

    // rhs = empty | concatenation | choice
    internal fun rhs(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children[0] as (Grammar) -> RuleItem

    // empty =
    internal fun empty(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (Grammar) -> RuleItem = { EmptyRule() }

    // choice = ambiguousChoice | priorityChoice | simpleChoice
    internal fun choice(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children[0] as (Grammar) -> RuleItem

    // simpleChoice = [concatenation / '|']2+
    internal fun simpleChoice(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = alternatives(children)

    // priorityChoice = [concatenation / '<']2+
    internal fun priorityChoice(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = alternatives(children)

    // ambiguousChoice = [concatenation / '||']2+
    internal fun ambiguousChoice(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = alternatives(children)

    private fun alternatives(children: List<Any?>): (Grammar) -> RuleItem {
        val alternatives = items<(Grammar) -> RuleItem>(children)
        return { grammar -> Choice(alternatives.map { it(grammar) }) }
    }

    // concatenation = concatenationItem+
    internal fun concatenation(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (Grammar) -> Concatenation {
        val items = children as List<(Grammar) -> RuleItem>
        return { grammar -> Concatenation(items.map { it(grammar) }) }
    }

    // concatenationItem = simpleItemOrGroup | listOfItems
    internal fun concatenationItem(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children[0] as (Grammar) -> RuleItem

    // simpleItemOrGroup = simpleItem | group
    internal fun simpleItemOrGroup(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children[0] as (Grammar) -> RuleItem

    // simpleItem = terminal | nonTerminal | embedded
    internal fun simpleItem(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children[0] as (Grammar) -> SimpleItem

    // listOfItems = simpleList | separatedList
    internal fun listOfItems(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children[0] as Function1<Grammar, ConcatenationItem>

    // multiplicity = '*' | '+' | '?' | range ; (min, max), max -1: unbounded
    internal fun multiplicity(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = when (val child = children[0]) {
        "*" -> Pair(0, -1)
        "+" -> Pair(1, -1)
        "?" -> Pair(0, 1)
        else -> child as Pair<Int, Int>
    }

    // range = rangeBraced | rangeUnBraced
    internal fun range(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children[0] as Pair<Int, Int>

    // rangeUnBraced = POSITIVE_INTEGER rangeMaxOpt ; n: exactly n
    internal fun rangeUnBraced(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = range(children[0], children[1])

    // rangeBraced = '{' POSITIVE_INTEGER rangeMaxOpt '}'
    internal fun rangeBraced(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = range(children[1], children[2])

    private fun range(min: Any?, max: Any?) = (min as String).toInt().let { Pair(it, max as Int? ?: it) }

    // rangeMaxOpt = rangeMax?
    internal fun rangeMaxOpt(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children.firstOrNull() as Int?

    // rangeMax = rangeMaxUnbounded | rangeMaxBounded
    internal fun rangeMax(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children[0] as Int

    // rangeMaxBounded = '..' POSITIVE_INTEGER
    internal fun rangeMaxBounded(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = (children[1] as String).toInt()

    // rangeMaxUnbounded = '+'
    internal fun rangeMaxUnbounded(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = -1

    // simpleList = simpleItemOrGroup multiplicity
    internal fun simpleList(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Function1<Grammar, ConcatenationItem> {
        val item = children[0] as (Grammar) -> RuleItem
        val (min, max) = multiplicity(children, 1)
        return function { grammar: Grammar -> SimpleList(item(grammar), min, max) }
    }

    // group = '(' groupedContent ')'
    internal fun group(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Function1<Grammar, RuleItem> {
        val content = children[1] as (Grammar) -> RuleItem
        return function { grammar: Grammar -> Group(content(grammar)) }
    }

    // groupedContent = concatenation | choice
    internal fun groupedContent(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children[0] as Function1<Grammar, RuleItem>

    // separatedList = '[' simpleItemOrGroup '/' simpleItemOrGroup ']' multiplicity
    internal fun separatedList(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Function1<Grammar, SeparatedList> {
        val item = children[1] as (Grammar) -> RuleItem
        val separator = children[3] as (Grammar) -> RuleItem
        val (min, max) = multiplicity(children, 5)
        return function { grammar: Grammar -> SeparatedList(item(grammar), separator(grammar), min, max) }
    }

    // nonTerminal = QUALIFIED_NAME
    internal fun nonTerminal(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (Grammar) -> NonTerminal = { NonTerminal(children[0] as String) }

    // embedded = QUALIFIED_NAME '::' nonTerminal
    internal fun embedded(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (Grammar) -> Embedded {
        val goal = children[2] as (Grammar) -> NonTerminal
        return { grammar -> Embedded(GrammarReference(children[0] as String), goal(grammar)) }
    }

    // terminal = LITERAL | PATTERN ; a literal unescapes \x to x, a pattern only \" to "
    internal fun terminal(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (Grammar) -> Terminal {
        val text = children[0] as String
        val isPattern = text.startsWith("\"")
        val value = text.substring(1, text.length - 1).let { if (isPattern) it.replace("\\\"", "\"") else it.replace(Regex("\\\\(.)"), "$1") }
        return { Terminal(value, isPattern) }
    }

    // preferenceOption = spine choiceNumber 'on' terminalList associativity
    internal fun preferenceOption(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (Grammar) -> PreferenceOption {
        val spine = children[0] as (Grammar) -> Spine
        val terminals = children[3] as List<(Grammar) -> SimpleItem>
        return { grammar -> PreferenceOption(spine(grammar), children[1] as Pair<ChoiceIndicator, Int>, terminals.map { it(grammar) }, children[4] as String) }
    }

    // spine = [nonTerminal / '<-']+
    internal fun spine(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (Grammar) -> Spine {
        val parts = items<(Grammar) -> NonTerminal>(children)
        return { grammar -> Spine(parts.map { it(grammar) }) }
    }

    // choiceNumber = POSITIVE_INTEGER?
    internal fun choiceNumber(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) =
        (children.firstOrNull() as String?)?.let { Pair(ChoiceIndicator.NUMBER, it.toInt()) } ?: Pair(ChoiceIndicator.NONE, -1)

    // terminalList = [simpleItem / ',']+
    internal fun terminalList(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = items<(Grammar) -> SimpleItem>(children)

    // associativity = 'left' | 'right'
    internal fun associativity(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence) = children[0] as String
}
