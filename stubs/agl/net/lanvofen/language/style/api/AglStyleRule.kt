// Stand-in for the AGL parser library (net.lanvofen.language), written for this program: the model types of the style language that the closures name.
package net.lanvofen.language.style.api

interface StyleNamespace
interface AglStyleRule
interface AglStyleMetaRule
interface AglStyleTagRule
interface AglStyleSelector
