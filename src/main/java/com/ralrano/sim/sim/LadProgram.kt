package com.ralrano.sim.sim

/** 一段 LAD 程序：主程序 + 子程序 + 中断程序的网络列表。 */
class LadProgram(
    val main: MutableList<Network>,
    val sbr: MutableList<Network> = mutableListOf(),
    val int: MutableList<Network> = mutableListOf()
) {
    /** 主程序网络。*/
    val networks: List<Network> get() = main
}
