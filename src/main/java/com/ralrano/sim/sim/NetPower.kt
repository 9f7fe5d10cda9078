/*
 * Per-network scan record: rung result, per-contact power and per-branch results.
 */
package com.ralrano.sim.sim

class NetPower {
    var rung = false
    var branchPower: List<BooleanArray> = emptyList()
    var branchOn: BooleanArray = BooleanArray(0)
}
