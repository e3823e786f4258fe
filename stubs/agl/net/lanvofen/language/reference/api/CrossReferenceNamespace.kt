// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the namespace type of the cross-reference language that the closures name.
package net.lanvofen.language.reference.api

interface CrossReferenceNamespace
