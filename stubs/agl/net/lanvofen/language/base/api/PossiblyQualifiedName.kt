// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the name types that the closures of the other AGL languages name.
package net.lanvofen.language.base.api

interface PossiblyQualifiedName
interface SimpleName
interface Import
