package com.ralrano.sim.ui

/**
 * Dock tab choices; entries keep their declaration order.
 */
private enum class DockTab { SYMBOL, CHART, DATA, XREF }
