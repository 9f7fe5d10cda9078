/*
 * The sealed interface limits selections to four kinds, each keyed by a net number; contacts add a
 * branch and an index.
 */
package com.ralrano.sim.ui

sealed interface Sel {
    data class NetSel(val net: Int) : Sel
    data class ContactSel(val net: Int, val branch: Int, val index: Int) : Sel
    data class BranchSel(val net: Int, val branch: Int) : Sel
    data class OutputSel(val net: Int) : Sel
}
