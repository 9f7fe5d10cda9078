/*
 * Carries a title, the allowed Operand areas, the current Operand and a callback for the picked
 * Operand.
 */
package com.ralrano.sim.ui

import com.ralrano.sim.sim.Operand

data class OperandRequest(
    val title: String,
    val areas: List<Operand.Area>,
    val current: Operand,
    val onPick: (Operand) -> Unit,
)
