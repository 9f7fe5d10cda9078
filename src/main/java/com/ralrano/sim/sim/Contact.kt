package com.ralrano.sim.sim

/** A contact in a series line. Edges track last-evaluated input. */
data class Contact(var type: ContactType, var op: Operand) {
    /**
     * These are declared in the body, so data-class equals, hashCode and copy ignore them.
     */
    var prevIn = false   // for edge contacts
    var cmpVal = 0       // compare constant
}
