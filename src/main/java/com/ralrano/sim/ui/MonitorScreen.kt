/*
 * Shows a scrollable, read-only monitor of the simulator. MonitorScreen collects the latest frame
 * from SimRuntime.frames and rebuilds every section from that one value, so each new frame redraws
 * the PLC status, the I/Q/M bits, timers, V words, counters, drive values and the wiring table
 * together. Bit areas are drawn by BitRow from BitState lists, built by indexing the frame's bit
 * tables as [byte][bit] for bytes 0 and 1. No code in this file writes back to the runtime.
 */
package com.ralrano.sim.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrano.sim.sim.SimRuntime

/** 监视 Tab：输入/输出/M区/T0-T7进度条/V区/C计数器/变频器。 */
@Composable
fun MonitorScreen() {
    // The `by` delegate reads the collected state, so any new frame emitted by SimRuntime.frames
    // recomposes the whole screen with fresh values in f.
    val f by SimRuntime.frames.collectAsState()
    // Vertical scrolling is needed because the stacked cards are taller than a phone screen; the
    // bottom padding keeps the last table row clear of the edge.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionCard("PLC 状态") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The first chip switches both its text and its colour on plcRun, so RUN and STOP
                // are told apart by colour as well as by label.
                Chip(if (f.plcRun) "RUN" else "STOP", if (f.plcRun) C.green else C.red)
                Chip("网络段 ${f.networkCount}", C.blue)
                Chip("扫描 ${f.scanCount}", Color(0xFF475569))
                Chip("周期 ${f.scanMs}ms", Color(0xFF475569))
            }
        }
        Spacer(Modifier.height(8.dp))

        SectionCard("输入 I（绿色=ON）") {
            // Only addresses present in this map get a label under their cell; any other address
            // looks up null and BitRow leaves its label slot blank.
            val names = mapOf("I0.0" to "SB1", "I0.1" to "SB2", "I0.2" to "SB3", "I1.0" to "RO1", "I1.1" to "RO2")
            // Each row covers byte 0 or byte 1 of the input table, bits 0 to 7, and the address
            // string is built to match the map keys exactly, for example "I0.2".
            BitRow((0..7).map { b -> BitState("I0.$b", f.inputs[0][b], names["I0.$b"]) })
            Spacer(Modifier.height(4.dp))
            BitRow((0..7).map { b -> BitState("I1.$b", f.inputs[1][b], names["I1.$b"]) })
        }
        Spacer(Modifier.height(8.dp))

        SectionCard("输出 Q") {
            val names = mapOf("Q0.0" to "DI1", "Q0.1" to "DI2", "Q0.2" to "HL")
            // Output labels come from a separate map; a missing key gives null, so only the first
            // three bits of byte 0 are labelled.
            BitRow((0..7).map { b -> BitState("Q0.$b", f.outputs[0][b], names["Q0.$b"]) })
            Spacer(Modifier.height(4.dp))
            // Byte 1 of the outputs passes null for every note, so this row never shows labels.
            BitRow((0..7).map { b -> BitState("Q1.$b", f.outputs[1][b], null) })
        }
        Spacer(Modifier.height(8.dp))

        SectionCard("中间继电器 M（M0.0~M1.7）") {
            BitRow((0..7).map { b -> BitState("M0.$b", f.mem[0][b], null) })
            Spacer(Modifier.height(4.dp))
            BitRow((0..7).map { b -> BitState("M1.$b", f.mem[1][b], null) })
        }
        Spacer(Modifier.height(8.dp))

        // 定时器进度条
        SectionCard("定时器 T0~T7（TON）") {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (i in 0..7) {
                    // timerAcc, timerPt and timerDone are parallel arrays read at the same index,
                    // so T3 uses element 3 of all three.
                    val acc = f.timerAcc[i]; val pt = f.timerPt[i]; val done = f.timerDone[i]
                    // Progress is acc/pt clamped to 0..1: acc 1500 with pt 3000 gives 0.5, acc
                    // 4000 with pt 3000 stays at 1, and pt 0 gives 0 without dividing.
                    val progress = if (pt > 0) (acc.toFloat() / pt.toFloat()).coerceIn(0f, 1f) else 0f
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The fixed label width makes every progress bar start at the same x
                        // position.
                        Text("T$i", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 12.sp, modifier = Modifier.size(30.dp, 16.dp))
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(4.dp)),
                            color = if (done) C.green else C.blue,
                            trackColor = Color(0xFFE2E8F0)
                        )
                        // Both values are divided by 1000 and shown with one decimal and an "s"
                        // suffix, so acc 1500 and pt 3000 read "1.5/3.0s".
                        Text(
                            "${"%.1f".format(acc / 1000f)}/${"%.1f".format(pt / 1000f)}s",
                            fontFamily = FontFamily.Monospace, fontSize = 9.sp,
                            color = if (done) C.greenDark else Color(0xFF64748B),
                            modifier = Modifier.size(64.dp, 14.dp)
                        )
                    }
                }
            }
            Text("定时器当前值 ET 在梯形图 TON 方框中实时显示。", fontSize = 10.sp, color = Color(0xFF94A3B8))
        }
        Spacer(Modifier.height(8.dp))

        // V 区变量
        SectionCard("V 区变量（VW0~VW9）") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for (i in 0..9) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("VW$i", fontFamily = FontFamily.Monospace, fontSize = 9.sp, color = Color(0xFF64748B))
                        // Non-zero words are highlighted so changed variables stand out among the
                        // ten cells VW0 to VW9.
                        Text("${f.vmem[i]}", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 12.sp,
                            color = if (f.vmem[i] != 0) C.greenDark else C.dark)
                    }
                }
            }
            Text("可在「程序」页底部 数据块 设初值、状态图表 写入。", fontSize = 10.sp, color = Color(0xFF94A3B8))
        }
        Spacer(Modifier.height(8.dp))

        // 计数器 C0~C7
        SectionCard("计数器 C0~C7（CTU/CTD）") {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (i in 0..7) {
                    // Only the current value and the done flag are shown; the counter preset does
                    // not appear on this card.
                    val cv = f.counterCount[i]; val cdone = f.counterDone[i]
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("C$i", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 12.sp, modifier = Modifier.size(30.dp, 16.dp))
                        Text("CV $cv", fontFamily = FontFamily.Monospace, fontSize = 11.sp,
                            color = if (cdone) C.greenDark else Color(0xFF334155), modifier = Modifier.size(52.dp, 16.dp))
                        // A dash stands in while done is false, so the row layout does not change
                        // when a counter finishes.
                        Text(if (cdone) "DONE" else "—", fontSize = 10.sp, color = if (cdone) C.greenDark else Color(0xFF94A3B8))
                    }
                }
            }
            Text("CTU 加计数：R 线圈清零；CTD 减计数：R 线圈装载 PV。", fontSize = 10.sp, color = Color(0xFF94A3B8))
        }
        Spacer(Modifier.height(8.dp))

        SectionCard("变频器") {
            // The running state picks between three texts: STOP when not running, otherwise
            // RUN(REV) or RUN(FWD) depending on vfdRev.
            Text(
                "给定 ${"%.2f".format(f.vfdRef)}Hz · 输出 ${"%.2f".format(f.vfdOut)}Hz · ${f.rpm}rpm · ${"%.1f".format(f.vfdCurrent)}A · ${if (f.vfdLoc) "LOC" else "REM"} · ${if (f.vfdRunning) (if (f.vfdRev) "RUN(REV)" else "RUN(FWD)") else "STOP"}",
                fontFamily = FontFamily.Monospace, fontSize = 12.sp
            )
        }
        Spacer(Modifier.height(8.dp))

        // 接线速查
        SectionCard("接线速查") {
            // 表头
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth().background(C.navBar).padding(8.dp, 4.dp)) {
                // The header weights 1 : 2.5 : 1.5 must match the weights in the data rows, or the
                // columns would not line up.
                Text("IO地址", fontSize = 9.sp, color = Color.Black, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("接线端子", fontSize = 9.sp, color = Color.Black, fontWeight = FontWeight.Bold, modifier = Modifier.weight(2.5f))
                Text("功能", fontSize = 9.sp, color = Color.Black, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1.5f))
            }
            // 数据行
            Wiring.IO_MAP.forEach { w ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)) {
                    // Each Wiring.IO_MAP entry gives one row, in list order, with its addr, term
                    // and desc in the three columns.
                    Text(w.addr, fontFamily = FontFamily.Monospace, fontSize = 9.sp, fontWeight = FontWeight.Bold, color = Color(0xFF355682), modifier = Modifier.weight(1f))
                    Text(w.term, fontSize = 9.sp, modifier = Modifier.weight(2.5f))
                    Text(w.desc, fontSize = 9.sp, modifier = Modifier.weight(1.5f))
                }
            }
        }
    }
}

/**
 * Draws one horizontal strip of fixed-size cells, one per BitState in the given order, with a
 * filled cell for ON and an outlined cell for OFF.
 */
@Composable
private fun BitRow(items: List<BitState>) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        items.forEach { b ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier
                        .size(36.dp, 26.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (b.on) C.green else Color.White)
                        .border(1.dp, if (b.on) C.greenDark else Color(0xFFCBD5E1), RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Only the part after the dot is shown inside the cell, so "I0.3" is drawn as
                    // "3"; the byte is given by the row itself.
                    Text(b.addr.substringAfter('.'), fontSize = 11.sp, color = if (b.on) Color.White else C.dark, fontFamily = FontFamily.Monospace)
                }
                // An absent note is drawn as empty transparent text at a fixed height, so labelled
                // and unlabelled cells keep the same height and stay aligned.
                Text(b.note.orEmpty(), fontSize = 8.sp, color = if (b.note != null) C.blue else Color.Transparent, modifier = Modifier.height(11.dp))
            }
        }
    }
}
