/*
 * Three states, OUTPUT, LIST and EDIT, with no data attached.
 */
package com.ralrano.sim.ui

enum class PState { OUTPUT, LIST, EDIT }
