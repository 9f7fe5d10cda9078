package com.ralrano.sim.sim

/** 网络 = 多支路并联，集中汇入同一个输出框。 */
data class Network(
    var title: String,
    var comment: String,
    val branches: MutableList<Branch>,
    var output: OutputElem
)
