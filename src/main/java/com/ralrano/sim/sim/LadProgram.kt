package com.ralrano.sim.sim

/** 一段 LAD 程序：主程序 + 子程序 + 中断程序的网络列表。 */
class LadProgram(
    val main: List<Network>,
    val sbr: List<Network> = mutableListOf(),
    val int: List<Network> = mutableListOf()
) {
    /** 主程序网络。*/
    val networks: List<Network> get() = main
}
