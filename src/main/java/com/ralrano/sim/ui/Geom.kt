/*
 * Immutable bundle of six Float measurements and one Int value.
 */
package com.ralrano.sim.ui

data class Geom(
    val rowH: Float, val cw: Float, val outW: Float, val railW: Float,
    val w: Float, val h: Float, val maxC: Int
)
