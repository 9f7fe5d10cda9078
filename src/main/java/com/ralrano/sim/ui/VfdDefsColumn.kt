/*
 * Lists each PDef as one monospace line, then adds a button; the button does no reset itself and
 * only sets confirmReset to true.
 */
package com.ralrano.sim.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun VfdDefsColumn(
    defs: List<PDef>, confirmReset: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        defs.forEach { d ->
            Text(
                "${d.num} ${d.name} = ${d.fmt(d.get())}",
                fontFamily = FontFamily.Monospace, fontSize = 12.sp)
        }
    }
    // The Spacer and button sit outside the Column, so where they land depends on the caller's
    // layout.
    Spacer(Modifier.height(8.dp))
    OutlinedButton(onClick = { confirmReset.value = true }) {
        Text("初期化へ")
    }
}
