// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the abstract syntax model type (never built here).
package net.lanvofen.language.asm.api

interface Asm
