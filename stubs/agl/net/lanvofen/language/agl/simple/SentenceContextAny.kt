// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the sentence context type.
package net.lanvofen.language.agl.simple

class SentenceContextAny
