/*
 * Renders DesignScreen as a callable composable, and closing it sets the shared showDesign state
 * to false so that the state's owner can hide the screen.
 */
package com.ralrano.sim

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrano.sim.ui.DesignScreen

class AppRootDesignContent(
    private val showDesign: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DesignScreen(
            onClose = { showDesign.value = false },
        )
    }
}
