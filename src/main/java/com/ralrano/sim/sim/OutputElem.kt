/*
 * Describes a network's output box: its kind, target operand and preset, with the operand forced
 * into the area its kind needs.
 */
package com.ralrano.sim.sim

data class OutputElem(var kind: OutputKind, var op: Operand, var pt: Int = 3000) {
    /** 来源序号；不参与 equals/hashCode/copy。 */
    var src: Int = 0

    init {
        // A timer, counter or data box given a wrong area is retargeted to T0, C0 or VW0; this
        // runs only at construction, so later assignments to op are not checked.
        if (isTimer() && op.area != Operand.Area.T) op = Operand(Operand.Area.T, 0)
        if (isCounter() && op.area != Operand.Area.C) op = Operand(Operand.Area.C, 0)
        if (isData() && op.area != Operand.Area.VW) op = Operand(Operand.Area.VW, 0)
    }
    fun isTimer() = kind == OutputKind.TON || kind == OutputKind.TOF || kind == OutputKind.TONR
    fun isCounter() = kind == OutputKind.CTU || kind == OutputKind.CTD
    fun isCall() = kind == OutputKind.CALL
    fun isData() = kind == OutputKind.MOV_W || kind == OutputKind.ADD_W ||
        kind == OutputKind.SUB_W || kind == OutputKind.MUL_W || kind == OutputKind.DIV_W
    fun isBox() = isTimer() || isCounter() || isCall() || isData()
}
