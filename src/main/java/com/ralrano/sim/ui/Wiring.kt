package com.ralrano.sim.ui

/** The trainer's fixed I/O wiring, as the help page assigns it (监控 → 接线速查). */
object Wiring {
    data class Io(val addr: String, val term: String, val desc: String)

    val IO_MAP = listOf(
        Io("I0.0", "SB1", "正转启动"),
        Io("I0.1", "SB2", "反转启动"),
        Io("I0.2", "SB3", "停止"),
        Io("I1.0", "变频器 RO1", "运行"),
        Io("I1.1", "变频器 RO2", "就绪"),
        Io("Q0.0", "变频器 DI1", "启停"),
        Io("Q0.1", "变频器 DI2", "方向"),
        Io("Q0.2", "HL", "运行指示灯"),
    )
}
