/*
 * Renders HelpScreen as a callable composable, and closing it sets the shared showHelp state to
 * false so that the state's owner can hide it.
 */
package com.ralrano.sim

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrano.sim.ui.HelpScreen

class AppRootHelpContent(
    private val showHelp: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        HelpScreen(onClose = { showHelp.value = false })
    }
}
