/*
 * Shared Compose colour palette, with each colour held as an ARGB constant.
 */
package com.ralrano.sim.ui

import androidx.compose.ui.graphics.Color

object C {
    val bg = Color(0xFFEFF2F7)
    val dark = Color(0xFF0F172A)
    val wire = Color(0xFF94A3B8)
    /**
     * Uses the same ARGB value as green, so an energised wire matches the green accents.
     */
    val wireOn = Color(0xFF16A34A)
    val green = Color(0xFF16A34A)
    val greenDark = Color(0xFF15803D)
    val red = Color(0xFFDC2626)
    val amber = Color(0xFFF59E0B)
    val blue = Color(0xFF2563EB)
    val lcdBg = Color(0xFFB9C9AE)
    val lcdText = Color(0xFF14200E)
    val panel = Color(0xFF1E293B)
    val panelKey = Color(0xFF334155)
    val navBar = Color(0xFFE2E8F0)
}
