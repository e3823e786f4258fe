// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: builds a language processor from a grammar text.
package net.lanvofen.language.agl

import net.lanvofen.language.agl.simple.SentenceContextAny
import net.lanvofen.language.api.processor.LanguageProcessor
import net.lanvofen.language.api.processor.LanguageProcessorConfiguration
import net.lanvofen.language.api.processor.LanguageProcessorResult
import net.lanvofen.language.api.processor.ProcessOptions
import net.lanvofen.language.asm.api.Asm
import net.lanvofen.language.grammar.api.GrammarDomain
import net.lanvofen.language.grammar.processor.AglGrammar
import net.lanvofen.language.grammar.processor.AglGrammarSyntaxAnalyser
import net.lanvofen.language.sentence.api.Sentence

object Agl {
    private val grammarParser = ScannerlessParser(AglGrammar.grammar)

    fun configurationSimple() = LanguageProcessorConfiguration<Asm, SentenceContextAny>()

    /**
     * Reads the grammar text with the AGL grammar language and gives a processor for its last grammar (goal: the first
     * rule that is not a skip rule). Throws if the text is no grammar. This stand-in reads only grammars: the type,
     * transform, cross-reference, style and formatter texts, the configuration and the options are not used.
     */
    fun processorFromStringSimpleJava(
        grammarDefinitionStr: String,
        typeStr: String?,
        transformStr: String?,
        crossReferenceStr: String?,
        styleStr: String?,
        formatterStr: String?,
        configurationBase: LanguageProcessorConfiguration<Asm, SentenceContextAny>,
        grammarAglOptions: ProcessOptions<GrammarDomain, SentenceContextAny>?
    ): LanguageProcessorResult<Asm, SentenceContextAny> {
        val sppt = grammarParser.parse(grammarDefinitionStr) ?: error("The grammar text could not be parsed.")
        val domain = AglGrammarSyntaxAnalyser().transform(sppt, Sentence(grammarDefinitionStr))
        return LanguageProcessorResult(LanguageProcessor(ScannerlessParser(domain.grammars.last())))
    }
}
