// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: a processor for the language of one grammar.
package net.lanvofen.language.api.processor

import net.lanvofen.language.agl.ScannerlessParser
import net.lanvofen.language.sppt.api.LeafData
import net.lanvofen.language.sppt.api.SharedPackedParseTree

/** Keeps no state between calls, so one processor may be used by several threads at once. */
class LanguageProcessor<AsmType, ContextType> internal constructor(private val parser: ScannerlessParser) {
    /**
     * These options hold nothing, and parse, scan and expectedItemsAt ignore the options they get;
     * in the library the options carry settings such as the goal rule.
     */
    fun parseOptionsDefault() = ParseOptions()

    fun optionsDefault() = ProcessOptions<AsmType, ContextType>()

    /** The tree of the whole sentence, or a null sppt if it does not parse. */
    fun parse(sentence: String, options: ParseOptions?) = ParseResult(parser.parse(sentence))

    /** Tokens found without the grammar's context: at each position the longest literal, else the longest pattern. */
    fun scan(sentence: String, options: ScanOptions?) = ScanResult(parser.scan(sentence))

    /** What the grammar allows next after sentence[0:position]; nothing if that prefix has an error. */
    fun expectedItemsAt(sentence: String, position: Int, options: ProcessOptions<AsmType, ContextType>?) =
        ExpectedAtResult(parser.expectedAt(sentence.substring(0, position)))
}

class LanguageProcessorResult<AsmType, ContextType>(val processor: LanguageProcessor<AsmType, ContextType>)

class LanguageProcessorConfiguration<AsmType, ContextType>

class ProcessOptions<AsmType, ContextType>

class ParseOptions

class ScanOptions

class ParseResult(val sppt: SharedPackedParseTree?)

class ScanResult(val allTokens: List<LeafData>)

class ExpectedAtResult(val items: List<CompletionItem>)

/** SEGMENT: label = a rule or leaf name, text "<name>"; PATTERN: label = the regex, text "<LEAF>"; LITERAL: label 'LEAF' or 'literal', text = the literal. */
data class CompletionItem(val kind: CompletionItemKind, val label: String, val text: String)

/** In order of preference when items have the same text. */
enum class CompletionItemKind { LITERAL, PATTERN, SEGMENT }
