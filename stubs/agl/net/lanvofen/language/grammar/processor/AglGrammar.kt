// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the rules of the AGL grammar language.
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Choice
import net.lanvofen.language.grammar.api.Concatenation
import net.lanvofen.language.grammar.api.EmptyRule
import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.GrammarNamespace
import net.lanvofen.language.grammar.api.GrammarRule
import net.lanvofen.language.grammar.api.NonTerminal
import net.lanvofen.language.grammar.api.RuleItem
import net.lanvofen.language.grammar.api.SeparatedList
import net.lanvofen.language.grammar.api.SimpleList
import net.lanvofen.language.grammar.api.Terminal

/** Each rule that is not a leaf has a handler of the same name in AglGrammarSyntaxAnalyser. */
internal object AglGrammar {
    val grammar = Grammar(GrammarNamespace("net.lanvofen.language"), "AglGrammar", emptyList()).apply {
        grammarRule += listOf(
            leaf("WHITESPACE", "\\s+", true),
            leaf("MULTI_LINE_COMMENT", "/\\*[^*]*\\*+([^*/][^*]*\\*+)*/", true),
            leaf("SINGLE_LINE_COMMENT", "//[^\\n\\r]*", true),
            rule("unit", "namespace grammar+"),
            rule("namespace", "'namespace' QUALIFIED_NAME"),
            rule("grammar", "'grammar' IDENTIFIER extends? '{' rules '}'"),
            GrammarRule("extends", false, false, Concatenation(listOf(Terminal(":", false), list("QUALIFIED_NAME", ",", 1)))),
            rule("rules", "rule+"),
            rule("rule", "grammarRule", "overrideRule", "preferenceRule"),
            rule("grammarRule", "ruleTypeLabels IDENTIFIER '=' rhs ';'"),
            rule("overrideRule", "'override' ruleTypeLabels IDENTIFIER overrideOperator rhs ';'"),
            rule("overrideOperator", "'=='", "'='", "'+=|'"),
            rule("ruleTypeLabels", "'skip'? 'leaf'?"),
            rule("rhs", "empty", "concatenation", "choice"),
            rule("empty", ""),
            rule("choice", "ambiguousChoice", "priorityChoice", "simpleChoice"),
            GrammarRule("ambiguousChoice", false, false, list("concatenation", "||", 2)),
            GrammarRule("priorityChoice", false, false, list("concatenation", "<", 2)),
            GrammarRule("simpleChoice", false, false, list("concatenation", "|", 2)),
            rule("concatenation", "concatenationItem+"),
            rule("concatenationItem", "simpleItemOrGroup", "listOfItems"),
            rule("simpleItemOrGroup", "simpleItem", "group"),
            rule("simpleItem", "terminal", "nonTerminal", "embedded"),
            rule("listOfItems", "simpleList", "separatedList"),
            rule("multiplicity", "'*'", "'+'", "'?'", "range"),
            rule("range", "rangeBraced", "rangeUnBraced"),
            rule("rangeUnBraced", "POSITIVE_INTEGER rangeMaxOpt"),
            rule("rangeBraced", "'{' POSITIVE_INTEGER rangeMaxOpt '}'"),
            rule("rangeMaxOpt", "rangeMax?"),
            rule("rangeMax", "rangeMaxUnbounded", "rangeMaxBounded"),
            rule("rangeMaxUnbounded", "'+'"),
            rule("rangeMaxBounded", "'..' POSITIVE_INTEGER"),
            rule("simpleList", "simpleItemOrGroup multiplicity"),
            rule("group", "'(' groupedContent ')'"),
            rule("groupedContent", "concatenation", "choice"),
            rule("separatedList", "'[' simpleItemOrGroup '/' simpleItemOrGroup ']' multiplicity"),
            rule("nonTerminal", "QUALIFIED_NAME"),
            rule("embedded", "QUALIFIED_NAME '::' nonTerminal"),
            rule("terminal", "LITERAL", "PATTERN"),
            rule("preferenceRule", "'preference' simpleItem '{' preferenceOption+ '}'"),
            rule("preferenceOption", "spine choiceNumber 'on' terminalList associativity"),
            GrammarRule("spine", false, false, list("nonTerminal", "<-", 1)),
            rule("choiceNumber", "POSITIVE_INTEGER?"),
            GrammarRule("terminalList", false, false, list("simpleItem", ",", 1)),
            rule("associativity", "'left'", "'right'"),
            leaf("IDENTIFIER", "[a-zA-Z_][a-zA-Z_0-9]*"),
            leaf("QUALIFIED_NAME", "[a-zA-Z_][a-zA-Z_0-9]*(\\.[a-zA-Z_][a-zA-Z_0-9]*)*"),
            leaf("LITERAL", "'([^'\\\\]|\\\\.)*'"),
            leaf("PATTERN", "\"([^\"\\\\]|\\\\.)*\""),
            leaf("POSITIVE_INTEGER", "[0-9]+"))
    }

    private fun leaf(name: String, pattern: String, isSkip: Boolean = false) = GrammarRule(name, isSkip, true, Terminal(pattern, true))

    /** Each alternative: space-separated items, each a rule name or a 'literal', optionally followed by ? or +. */
    private fun rule(name: String, vararg alternatives: String) = GrammarRule(name, false, false,
        if (alternatives.size == 1) concatenation(alternatives[0]) else Choice(alternatives.map { concatenation(it) }))

    private fun concatenation(items: String): RuleItem =
        if (items.isEmpty()) EmptyRule() else Concatenation(items.split(" ").map { item(it) })

    private fun item(item: String): RuleItem = when {
        item.endsWith("?") -> SimpleList(item(item.dropLast(1)), 0, 1)
        item.endsWith("+") -> SimpleList(item(item.dropLast(1)), 1, -1)
        item.startsWith("'") -> Terminal(item.substring(1, item.length - 1), false)
        else -> NonTerminal(item)
    }

    private fun list(item: String, separator: String, min: Int) = SeparatedList(NonTerminal(item), Terminal(separator, false), min, -1)
}
