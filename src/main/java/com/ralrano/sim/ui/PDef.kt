package com.ralrano.sim.ui

/** A parameter entry: number, name, value range and step, with accessors
 *  ([get]/[set]) and a value formatter ([fmt]). */
class PDef(
    val num: String, val name: String,
    val min: Float, val max: Float, val step: Float,
    val get: () -> Float, val set: (Float) -> Unit,
    val fmt: (Float) -> String
)
