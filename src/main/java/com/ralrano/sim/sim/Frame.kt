/*
 * Bundles one snapshot of simulator state: the PLC run flag and scan statistics, input, output and
 * memory bit banks, timers, counters, per-network power lists, VFD readings, motor speed and
 * angle.
 */
package com.ralrano.sim.sim

/**
 * Defaults size banks as 2×8 inputs and outputs, 16×8 memory bits, 100 vmem words and 32 timers
 * and counters, with empty ramp arrays. The generated equals and hashCode compare array properties
 * by reference, and copy() shares the same array instances.
 */
data class Frame(
    val seq: Long = 0, val plcRun: Boolean = false, val scanCount: Long = 0, val scanMs: Float = 0f,
    val inputs: Array<BooleanArray> = Array(2){BooleanArray(8)},
    val outputs: Array<BooleanArray> = Array(2){BooleanArray(8)},
    val mem: Array<BooleanArray> = Array(16){BooleanArray(8)},
    val vmem: IntArray = IntArray(100),
    val timerAcc: IntArray = IntArray(32), val timerPt: IntArray = IntArray(32), val timerDone: BooleanArray = BooleanArray(32),
    val counterCount: IntArray = IntArray(32), val counterDone: BooleanArray = BooleanArray(32),
    val power: List<NetPower> = emptyList(),
    val powerSbr: List<NetPower> = emptyList(),
    val powerInt: List<NetPower> = emptyList(),
    val pou: Int = 0, val intMs: Int = 0, val programVersion: Int = 0, val networkCount: Int = 0,
    val di1: Boolean = false, val di2: Boolean = false,
    val vfdRef: Float = 0f, val vfdOut: Float = 0f, val vfdCurrent: Float = 0f, val vfdRunning: Boolean = false, val vfdRev: Boolean = false, val vfdLoc: Boolean = false,
    val rpm: Int = 0,
    val motorAngle: Float = 0f,
    val rampOut: FloatArray = FloatArray(0),
    val rampTarget: FloatArray = FloatArray(0)
)
