package com.ralrano.sim.ui

/**
 * One bit's address, on/off state and optional note.
 */
private data class BitState(val addr: String, val on: Boolean, val note: String?)
