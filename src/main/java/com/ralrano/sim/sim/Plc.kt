package com.ralrano.sim.sim

/** 仿真状态。 */
class Plc {
    val inputs = Array(2) { BooleanArray(8) }
    val outputs = Array(2) { BooleanArray(8) }
    val mem = Array(16) { BooleanArray(8) }
    val timers = Array(32) { TimerState() }
    val counters = Array(32) { CounterState() }
    /** 变量存储器（VW），索引 0..99 对应 VW0..VW99。 */
    val vmem = IntArray(100)
    var firstScan = true

    /** 按操作数读取状态。 */
    fun get(op: Operand): Boolean = when (op.area) {
        Operand.Area.I -> op.byte < 2 && inputs[op.byte][op.bit]
        Operand.Area.Q -> op.byte < 2 && outputs[op.byte][op.bit]
        Operand.Area.M -> mem[op.byte][op.bit]
        Operand.Area.SM -> when (op.byte) {
            // SM0.1 follows firstScan.
            0 -> if (op.bit == 0) true else firstScan     // SM0.0=常ON, SM0.1=首扫
            else -> false
        }
        Operand.Area.T -> timers[op.byte].done
        // A word operand has no bit state, so it reads false.
        Operand.Area.VW -> false
        Operand.Area.C -> counters[op.byte].done
    }
    fun isWritable(op: Operand) = when (op.area) { Operand.Area.Q -> op.byte < 2; Operand.Area.M, Operand.Area.T, Operand.Area.C -> true; else -> false }

    fun resetElem(op: Operand) { when (op.area) {
        Operand.Area.T -> { timers[op.byte].acc = 0; timers[op.byte].done = false }
        // Resetting a down counter reloads pv, and it is done at once when pv <= 0. prev is
        // cleared either way.
        Operand.Area.C -> { val c = counters[op.byte]; if (c.isDown) { c.count = c.pv; c.done = c.count <= 0 } else { c.count = 0; c.done = false }; c.prev = false }
        else -> write(op, false)
    } }

    fun write(op: Operand, v: Boolean) { when (op.area) {
        Operand.Area.M -> mem[op.byte][op.bit] = v
        // Writes to Q bytes 2..15 are dropped.
        Operand.Area.Q -> if (op.byte < 2) outputs[op.byte][op.bit] = v
        Operand.Area.T -> timers[op.byte].done = v
        else -> {}
    } }
    /**
     * M, counters and vmem are kept; only Q and the timers are cleared.
     */
    fun stopOutputs() { outputs.forEach { it.fill(false) }; timers.forEach { it.acc = 0; it.done = false } }
}
