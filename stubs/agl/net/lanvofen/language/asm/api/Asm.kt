// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the abstract syntax model type.
package net.lanvofen.language.asm.api

interface Asm
