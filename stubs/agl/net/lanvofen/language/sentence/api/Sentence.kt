// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the text that was parsed.
package net.lanvofen.language.sentence.api

class Sentence(val text: String)
