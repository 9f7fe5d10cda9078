package com.ralrano.sim.sim

/** 输出框：线圈 / 置位复位 / 定时器(三种) / 计数器(上/下) / 调用 / 传送与运算。 */
enum class OutputKind(val label: String) {
    // 普通
    COIL("线圈"), SET("置位S"), RESET("复位R"),
    // 定时器
    TON("定时器TON"), TOF("定时器TOF"), TONR("定时器TONR"),
    // 计数器
    CTU("计数器CTU"), CTD("计数器CTD"),
    // 调用子程序
    CALL("调用CALL"),
    // 数据
    MOV_W("传送MOV_W"), ADD_W("加法ADD_W"), SUB_W("减法SUB_W"), MUL_W("乘法MUL_W"), DIV_W("除法DIV_W")
}
