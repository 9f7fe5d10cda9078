package com.ralrano.sim.sim

// --------------------------------------------------------------------------
// Element state (per function block instance)
// --------------------------------------------------------------------------
class CounterState {
    /**
     * A fresh instance has count 0, done false, prev false, pv 1, and counts up.
     */
    var count = 0
    var done = false
    var prev = false
    var pv = 1
    // true for a down counter
    var isDown = false
}
