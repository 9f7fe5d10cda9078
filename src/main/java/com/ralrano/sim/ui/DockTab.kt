/*
 * Four fixed choices: SYMBOL, CHART, DATA and XREF.
 */
package com.ralrano.sim.ui

enum class DockTab { SYMBOL, CHART, DATA, XREF }
