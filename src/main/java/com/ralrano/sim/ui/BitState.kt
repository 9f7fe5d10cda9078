/*
 * Immutable value pairing an address string, an on/off flag and an optional note.
 */
package com.ralrano.sim.ui

data class BitState(val addr: String, val on: Boolean, val note: String?)
