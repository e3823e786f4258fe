// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: a scannerless parser for a grammar model.
package net.lanvofen.language.agl

import java.util.regex.Pattern

import net.lanvofen.language.api.processor.CompletionItem
import net.lanvofen.language.api.processor.CompletionItemKind
import net.lanvofen.language.grammar.api.Choice
import net.lanvofen.language.grammar.api.Concatenation
import net.lanvofen.language.grammar.api.EmptyRule
import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.Group
import net.lanvofen.language.grammar.api.NonTerminal
import net.lanvofen.language.grammar.api.RuleItem
import net.lanvofen.language.grammar.api.SeparatedList
import net.lanvofen.language.grammar.api.SimpleList
import net.lanvofen.language.grammar.api.Terminal
import net.lanvofen.language.parser.api.Rule
import net.lanvofen.language.sppt.api.LeafData
import net.lanvofen.language.sppt.api.SharedPackedParseTree
import net.lanvofen.language.sppt.api.SpptDataNode
import net.lanvofen.language.sppt.api.TreeData

/** A literal or pattern; named if it is a leaf rule. match gives the end of a non-empty match at i, or -1. */
internal class TerminalRule(tag: String, val literal: String?, val pattern: Pattern?, val named: Boolean) : Rule(tag) {
    fun match(text: String, i: Int): Int = if (literal != null) {
        if (text.startsWith(literal, i)) i + literal.length else -1
    } else {
        pattern!!.matcher(text).region(i, text.length).let { if (it.lookingAt() && it.end() > i) it.end() else -1 }
    }
}

/** Alternatives (each a sequence of symbols), or a list of item (with separator) repeated min..max (-1: unbounded) times. */
internal class NonTerminalRule(tag: String) : Rule(tag) {
    var alternatives: List<List<Rule>> = emptyList()
    var item: Rule? = null
    var separator: Rule? = null
    var min = 0
    var max = -1
}

/**
 * Parses by matching terminals only where the grammar expects them, memoising the ends each rule can reach from each
 * position and repeating until nothing changes (which handles left recursion). Of several trees it builds the one that
 * takes the first alternative that fits, and, left to right, the shortest child first.
 * Items nested in a rule become nodes tagged §rule§optN, §rule§multiN, §rule§sListN, §rule§groupN or §rule§choiceN.
 */
internal class ScannerlessParser(grammar: Grammar) {
    private val leaves = HashMap<String, TerminalRule>()
    private val nonTerminals = HashMap<String, NonTerminalRule>()
    private val literalsAndPatterns = HashMap<String, TerminalRule>()
    private val terminals = ArrayList<TerminalRule>()
    private val skips: List<TerminalRule>
    private val goal = NonTerminalRule("<GOAL>")
    private var nested = 0

    init {
        require(grammar.preferenceRule.isEmpty() && grammar.extends.isEmpty()) { "This stand-in supports neither preference rules nor extended grammars." }
        val rules = grammar.grammarRule
        rules.forEach { rule ->
            if (rule.isLeaf) {
                val terminal = ((rule.rhs as? Concatenation)?.items?.singleOrNull() ?: rule.rhs) as? Terminal
                    ?: error("Leaf rule ${rule.name}: this stand-in takes one literal or pattern.")
                leaves[rule.name] = terminal(terminal, rule.name)
            } else {
                nonTerminals[rule.name] = NonTerminalRule(rule.name)
            }
        }
        rules.forEach { rule ->
            nested = 0
            if (rule.isLeaf) terminals += leaves[rule.name]!! else define(nonTerminals[rule.name]!!, rule.rhs, rule.name)
        }
        skips = rules.filter { it.isSkip }.map { leaves[it.name]!! }
        goal.alternatives = listOf(listOf(nonTerminals[rules.first { !it.isSkip }.name]!!))
    }

    private fun terminal(terminal: Terminal, name: String?) = TerminalRule(
        name ?: if (terminal.isPattern) "\"${terminal.value}\"" else "'${terminal.value}'",
        if (terminal.isPattern) null else terminal.value,
        if (terminal.isPattern) Pattern.compile(terminal.value) else null,
        name != null)

    private fun define(rule: NonTerminalRule, rhs: RuleItem, owner: String) {
        when {
            rhs is Concatenation && rhs.items.size == 1 -> define(rule, rhs.items[0], owner)
            rhs is Group -> define(rule, rhs.groupedContent, owner)
            rhs is SimpleList -> rule.apply { item = symbol(rhs.item, owner); min = rhs.min; max = rhs.max }
            rhs is SeparatedList -> rule.apply { item = symbol(rhs.item, owner); separator = symbol(rhs.separator, owner); min = rhs.min; max = rhs.max }
            rhs is Choice -> rule.alternatives = rhs.alternative.map { sequence(it, owner) }
            rhs is EmptyRule -> rule.alternatives = listOf(emptyList())
            else -> rule.alternatives = listOf(sequence(rhs, owner))
        }
    }

    private fun sequence(item: RuleItem, owner: String): List<Rule> =
        if (item is Concatenation) item.items.map { symbol(it, owner) } else listOf(symbol(item, owner))

    private fun symbol(item: RuleItem, owner: String): Rule = when (item) {
        is NonTerminal -> leaves[item.ruleName] ?: nonTerminals[item.ruleName] ?: error("No rule ${item.ruleName}.")
        is Terminal -> terminal(item, null).let { literalsAndPatterns.getOrPut(it.tag) { it.also { terminals += it } } }
        is SimpleList, is SeparatedList, is Group, is Choice, is Concatenation -> {
            val kind = when (item) {
                is SimpleList -> if (item.min == 0 && item.max == 1) "opt" else "multi"
                is SeparatedList -> "sList"
                else -> if (item is Group && item.groupedContent is Choice) "choice" else "group"
            }
            NonTerminalRule("§$owner§$kind${++nested}").also { define(it, item, owner) }
        }
        else -> error("This stand-in does not support ${item.javaClass.simpleName}.")
    }

    fun parse(text: String): SharedPackedParseTree? = Run(text).tree()

    fun scan(text: String): List<LeafData> {
        val tokens = ArrayList<LeafData>()
        var position = 0
        var unmatched = 0
        while (position < text.length) {
            val (terminal, end) = terminals.map { it to it.match(text, position) }.filter { it.second > 0 }
                .maxWithOrNull(compareBy({ it.first.literal != null }, { it.second })) ?: Pair(null, 0)
            if (terminal == null) {
                position++
                continue
            }
            if (unmatched < position) tokens += LeafData("<UNDEFINED>", unmatched, position - unmatched)
            tokens += LeafData(terminal.tag, position, end - position)
            position = end
            unmatched = end
        }
        if (unmatched < position) tokens += LeafData("<UNDEFINED>", unmatched, position - unmatched)
        return tokens
    }

    /** Every (rule, next symbol) pair that reaches the end of text gives the rule and the symbol, deduplicated by text. */
    fun expectedAt(text: String): List<CompletionItem> = Run(text).expected
        .flatMap { (rule, next) -> listOfNotNull(segment(rule), segment(next), completion(next)) }
        .groupBy { it.text }.values.map { items -> items.minBy { it.kind } }

    private fun segment(rule: Rule) = if ((rule is TerminalRule && !rule.named) || rule.tag.startsWith("§") || rule == goal) null
        else CompletionItem(CompletionItemKind.SEGMENT, rule.tag, "<${rule.tag}>")

    private fun completion(rule: Rule) = when {
        rule !is TerminalRule -> null
        rule.literal != null -> CompletionItem(CompletionItemKind.LITERAL, if (rule.named) "'${rule.tag}'" else rule.tag, rule.literal)
        else -> CompletionItem(CompletionItemKind.PATTERN, rule.pattern!!.pattern(), "<${rule.tag}>")
    }

    /** One call's state. Positions are after the whitespace (skip leaves) that follows a match. */
    private inner class Run(val text: String) {
        val ends = HashMap<Pair<Rule, Int>, MutableSet<Int>>()
        val visited = HashSet<Pair<Rule, Int>>()
        val expected = LinkedHashSet<Pair<NonTerminalRule, Rule>>()
        val start = skip(0)
        var changed = true

        init {
            while (changed) {
                changed = false
                visited.clear()
                ends(goal, start)
            }
        }

        fun tree() = if (text.length in ends(goal, start)) SharedPackedParseTree(TreeData(build(goal, start, text.length))) else null

        fun skip(position: Int): Int {
            val end = skips.maxOfOrNull { it.match(text, position) } ?: -1
            return if (end > position) skip(end) else position
        }

        fun ends(rule: Rule, position: Int): Set<Int> {
            val key = rule to position
            val known = ends.getOrPut(key) { HashSet() }
            if (visited.add(key) && known.addAll(reach(rule, position))) changed = true
            return known
        }

        fun reach(rule: Rule, position: Int): Set<Int> = when {
            rule is TerminalRule -> rule.match(text, position).let { if (it < 0) emptySet() else setOf(skip(it)) }
            (rule as NonTerminalRule).item == null -> rule.alternatives.flatMapTo(HashSet()) { symbols ->
                symbols.fold(setOf(position)) { positions, symbol -> step(rule, symbol, positions) }
            }
            else -> {
                val reached = HashSet<Int>()
                var positions = setOf(position)
                var count = 0
                if (rule.min == 0) reached += position
                while (positions.isNotEmpty() && count != rule.max) {
                    val beforeItem = if (count > 0 && rule.separator != null) step(rule, rule.separator!!, positions) else positions
                    positions = step(rule, rule.item!!, beforeItem)
                    if (++count >= rule.min) {
                        positions = positions - reached
                        reached += positions
                    }
                }
                reached
            }
        }

        fun step(rule: NonTerminalRule, symbol: Rule, positions: Set<Int>): Set<Int> = positions.flatMapTo(HashSet()) {
            if (it == text.length) expected += rule to symbol
            ends(symbol, it)
        }

        fun build(rule: Rule, position: Int, end: Int): SpptDataNode {
            if (rule is TerminalRule) return SpptDataNode(rule, position, rule.match(text, position), emptyList())
            rule as NonTerminalRule
            val children = if (rule.item == null) {
                rule.alternatives.firstNotNullOf { symbols -> children(symbols, 0, position, end) { if (it == end) emptyList() else null } }
            } else {
                items(rule, 0, position, end)!!
            }
            return SpptDataNode(rule, position, children.lastOrNull { it.nextInputNoSkip > it.startPosition }?.nextInputNoSkip ?: position, children)
        }

        fun items(rule: NonTerminalRule, count: Int, position: Int, end: Int): List<SpptDataNode>? = when {
            count >= rule.min && position == end -> emptyList()
            count == rule.max -> null
            else -> children(listOfNotNull(rule.separator.takeIf { count > 0 }, rule.item), 0, position, end) {
                if (it > position) items(rule, count + 1, it, end) else null
            }
        }

        /** The nodes for symbols[index..] from position, then those of rest from where they end. */
        fun children(symbols: List<Rule>, index: Int, position: Int, end: Int, rest: (Int) -> List<SpptDataNode>?): List<SpptDataNode>? =
            if (index == symbols.size) rest(position)
            else ends(symbols[index], position).filter { it <= end }.sorted().firstNotNullOfOrNull { next ->
                children(symbols, index + 1, next, end, rest)?.let { listOf(build(symbols[index], position, next)) + it }
            }
    }
}
