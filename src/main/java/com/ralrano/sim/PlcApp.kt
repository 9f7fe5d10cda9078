package com.ralrano.sim

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrano.sim.ui.C
import com.ralrano.sim.ui.LadderScreen
import com.ralrano.sim.ui.MonitorScreen
import com.ralrano.sim.ui.MotorScreen
import com.ralrano.sim.ui.VfdScreen
import com.ralrano.sim.ui.WiringScreen

/** App root: one tab per screen, plus the help and design pages. */
@Composable
fun PlcApp() {
    val showHelp = remember { mutableStateOf(false) }
    val showDesign = remember { mutableStateOf(false) }
    var tab by remember { mutableIntStateOf(0) }
    val tabs = listOf<Pair<String, @Composable () -> Unit>>(
        "程序" to { LadderScreen() }, "变频器" to { VfdScreen() }, "接线" to { WiringScreen() },
        "电机" to { MotorScreen() }, "监控" to { MonitorScreen() },
    )
    MaterialTheme {
        Column(Modifier.fillMaxSize().background(C.bg).statusBarsPadding()) {
            when {
                showHelp.value -> AppRootHelpContent(showHelp)()
                showDesign.value -> AppRootDesignContent(showDesign)()
                else -> {
                    Row(Modifier.fillMaxWidth().background(C.panel).padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("PLC200 仿真", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        TextButton(onClick = { showDesign.value = true }) { Text("设计解析", color = Color.White) }
                        TextButton(onClick = { showHelp.value = true }) { Text("帮助", color = Color.White) }
                    }
                    ScrollableTabRow(selectedTabIndex = tab, edgePadding = 0.dp) {
                        tabs.forEachIndexed { i, (title, _) ->
                            Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
                        }
                    }
                    Box(Modifier.weight(1f)) { tabs[tab].second() }
                }
            }
        }
    }
}
