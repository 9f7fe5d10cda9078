/*
 * Closed set of tap targets: one contact by branch and index, a branch's trailing spot, a branch,
 * or the output.
 */
package com.ralrano.sim.ui

sealed interface TapTarget {
    data class ContactTap(val branch: Int, val index: Int) : TapTarget
    data class TrailingTap(val branch: Int) : TapTarget
    data class BranchTap(val branch: Int) : TapTarget
    data object OutputTap : TapTarget
}
