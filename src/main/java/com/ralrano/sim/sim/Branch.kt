package com.ralrano.sim.sim

/** A branch of contacts in parallel with the branch's parent contact. */
class Branch(val contacts: List<Contact>) {
    var parentIndex = 0      // index of the contact this branch hangs off
    /**
     * Any negative value starts the branch at column 0; otherwise parentIndex 2 gives column 3.
     */
    var parentBranch = -1    // -1 = off the main ladder rail

    /** First electrical column inside this branch. */
    fun startCol() = if (parentBranch >= 0) parentIndex + 1 else 0
}
