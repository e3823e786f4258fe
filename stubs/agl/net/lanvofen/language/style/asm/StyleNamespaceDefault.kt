// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the style namespace class that the closures name.
package net.lanvofen.language.style.asm

class StyleNamespaceDefault
