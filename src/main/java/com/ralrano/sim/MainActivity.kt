/*
 * Shows the simulator's Compose screen by installing PlcApp as the activity's whole content.
 */
package com.ralrano.sim

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PlcApp() }
    }
}
