// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the namespace type of the cross-reference language that the closures name (never built here).
package net.lanvofen.language.reference.api

interface CrossReferenceNamespace
