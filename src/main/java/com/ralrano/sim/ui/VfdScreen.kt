/*
 * Renders an interactive panel for the simulated drive, with a small LCD, keys, terminal
 * indicators and a parameter table. The screen reads `SimRuntime.frames` to show live status, and
 * it changes drive settings through `vfd()`. Every write goes through `lockSim`, so it holds the
 * shared lock and is then saved. A page state of OUTPUT, LIST or EDIT decides what the LCD shows
 * and what each key does. Hints are short messages that replace the status line until the delayed
 * effect clears them.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrano.sim.sim.SimRuntime
import com.ralrano.sim.sim.Vfd
import kotlin.concurrent.withLock
import kotlinx.coroutines.delay

/**
 * The function reads `SimRuntime.vfd` on every call, so the remembered lambdas below always act on
 * whatever instance `SimRuntime` holds at the time they run.
 */
private fun vfd(): Vfd = SimRuntime.vfd

@Composable
fun VfdScreen() {
    // The displayed status comes from this frame snapshot. Key handlers and the acceleration and
    // deceleration text instead read `vfd()` directly.
    val f by SimRuntime.frames.collectAsState()
    // `page` drives the LCD content and the meaning of every key. It starts on the live output
    // view.
    var page by remember { mutableStateOf(PState.OUTPUT) }
    // `selected` indexes into `params`. The wrap-around arithmetic on the arrow keys keeps it
    // within 0 until `params.size` minus 1.
    var selected by remember { mutableIntStateOf(0) }
    // `edit` holds the pending value in EDIT mode. It reaches the drive only when ENTER is
    // pressed, and MENU or back discards it.
    var edit by remember { mutableStateOf(0f) }
    var hint by remember { mutableStateOf<String?>(null) }
    // `confirm` shows the factory-reset dialog. Nothing is reset until its confirm button is
    // pressed.
    var confirm by remember { mutableStateOf(false) }

    // Hints disappear after two seconds
    LaunchedEffect(hint) { if (hint != null) { delay(2000); hint = null } }

    // The list is built once per composition. Each entry is used through `num`, `name`, `min`,
    // `max`, `step`, `get`, `set` and `fmt`. The 2001 and 2002 setters keep the minimum at or
    // below the maximum. For example, with 2002 at 50, writing 60 to 2001 stores 50. Writing 40 to
    // 2002 while 2001 is 45 lowers 2001 to 40 and clamps `refFreq` to 40.
    val params = remember {
        listOf(
            PDef("9902", "应用宏", 1f, 3f, 1f,
                { vfd().p9902.toFloat() }, { vfd().p9902 = it.toInt() },
                { when (it.toInt()) { 1 -> "1 ABB标准宏"; 2 -> "2 手动/自动"; else -> "3 PID" } }),
            PDef("1001", "EXT1 命令源", 1f, 2f, 1f,
                { vfd().p1001.toFloat() }, { vfd().p1001 = it.toInt() },
                { if (it.toInt() == 1) "1 DI1启停(方向正)" else "2 DI1启停+DI2方向" }),
            PDef("1103", "给定1选择", 0f, 1f, 1f,
                { vfd().p1103.toFloat() }, { vfd().p1103 = it.toInt() },
                { if (it.toInt() == 0) "0 面板KEYPAD" else "1 AI1(仿真25Hz)" }),
            PDef("2001", "最小频率", 0f, 80f, 0.5f,
                { vfd().p2001 }, { vfd().p2001 = it.coerceAtMost(vfd().p2002) },
                { "%.1f".format(it) + " Hz" }),
            PDef("2002", "最大频率", 5f, 80f, 0.5f,
                { vfd().p2002 }, { vfd().p2002 = it; if (vfd().p2001 > it) vfd().p2001 = it; vfd().refFreq = vfd().refFreq.coerceAtMost(it) },
                { "%.1f".format(it) + " Hz" }),
            PDef("2202", "加速时间", 0.5f, 120f, 0.5f,
                { vfd().p2202 }, { vfd().p2202 = it },
                { "%.1f".format(it) + " s" }),
            PDef("2203", "减速时间", 0.5f, 120f, 0.5f,
                { vfd().p2203 }, { vfd().p2203 = it },
                { "%.1f".format(it) + " s" }),
        )
    }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 12.dp)
    ) {
        // ---- 变频器面板 ----
        Box(
            Modifier
                .padding(10.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(C.panel)
                .border(2.dp, Color(0xFF0B1220), RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("ABB ACS510 控制面板", color = Color(0xFF94A3B8), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(8.dp))
                // LCD
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(C.lcdBg)
                        .border(2.dp, Color(0xFF3F4A3A), RoundedCornerShape(6.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    // LCD content depends only on `page`. The two edit pages format values with
                    // the selected entry's own `fmt`.
                    when (page) {
                        PState.OUTPUT -> {
                            // The direction arrow and RUN text appear only while running. The
                            // right side shows LOC or REM from the frame.
                            LcdLine((if (f.vfdRunning) (if (f.vfdRev) "◀ REV RUN" else "▶ FWD RUN") else "■ STOP  ") + "        " + (if (f.vfdLoc) "LOC" else "REM"), 14)
                            Spacer(Modifier.height(4.dp)); LcdLine("给定 REF   ${"%6.2f".format(f.vfdRef)} Hz", 14)
                            Spacer(Modifier.height(4.dp)); LcdLine("输出 OUT   ${"%6.2f".format(f.vfdOut)} Hz", 14)
                            Spacer(Modifier.height(4.dp)); LcdLine("电流 I     ${"%6.1f".format(f.vfdCurrent)} A", 14)
                            Spacer(Modifier.height(4.dp)); LcdLine("▲▼ 调整给定频率", 11)
                        }
                        PState.LIST -> {
                            val d = params[selected]
                            // The total "07" is fixed text, so it matches only while `params`
                            // holds seven entries.
                            LcdLine("参数  %02d/07".format(selected + 1), 12)
                            Spacer(Modifier.height(6.dp)); LcdLine("${d.num}  ${d.name}", 14)
                            Spacer(Modifier.height(6.dp)); LcdLine("= ${d.fmt(d.get())}", 14)
                            Spacer(Modifier.height(6.dp)); LcdLine("ENTER修改  MENU返回", 11)
                        }
                        PState.EDIT -> {
                            val d = params[selected]
                            LcdLine(d.num + "  " + d.name, 12)
                            // The left value is what is currently stored and the right value is
                            // the pending `edit`. Both use the same formatter.
                            Spacer(Modifier.height(6.dp)); LcdLine(d.fmt(d.get()) + "  →  " + d.fmt(edit), 15)
                            Spacer(Modifier.height(6.dp)); LcdLine("SET", 12)
                            Spacer(Modifier.height(6.dp)); LcdLine("ENTER保存 MENU取消", 11)
                        }
                    }
                }

                // ---- 变频器按键 ----
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    val sw = if (f.vfdLoc) "本地" else "远程"
                    VfdKey("LOC", sw, Color(0xFF1D4ED8)) {
                        // Toggling mode also clears `panelStart`, so a START given in LOC does not
                        // stay latched across a mode switch.
                        lockSim { vfd().locMode = !vfd().locMode; vfd().panelStart = false }
                        // The hint is chosen after the lock is released, from the mode just
                        // written.
                        hint = if (vfd().locMode) "LOC：面板 START/STOP 有效" else "REM：启停/方向由 DI1、DI2 控制"
                    }
                    // MENU toggles between OUTPUT and LIST. From EDIT it goes back to LIST and
                    // drops the pending value.
                    VfdKey("MENU", "菜单", C.panelKey) { page = when (page) { PState.OUTPUT -> PState.LIST; PState.LIST -> PState.OUTPUT; PState.EDIT -> PState.LIST } }
                    VfdKey("▲", "选择", Color(0xFF334155), isRepeatable = true) { repeatCount ->
                        when (page) {
                            // Holding the key longer than 12 repeats speeds up the change
                            PState.OUTPUT -> { val step = if (repeatCount > 12) 2f else 0.5f; lockSim { vfd().refFreq = (vfd().refFreq + step).coerceIn(0f, vfd().maxFreq) } }
                            // Adding `size - 1` before the modulo moves up without a negative
                            // remainder, so from index 0 it wraps to 6.
                            PState.LIST -> selected = (selected + params.size - 1) % params.size
                            // Only the pending value changes here, capped at the entry's max. The
                            // drive stays untouched until ENTER.
                            PState.EDIT -> { val d = params[selected]; edit = (edit + d.step).coerceAtMost(d.max) }
                        }
                    }
                    VfdKey("▼", "选择", Color(0xFF334155), isRepeatable = true) { repeatCount ->
                        when (page) {
                            PState.OUTPUT -> { val step = if (repeatCount > 12) 2f else 0.5f; lockSim { vfd().refFreq = (vfd().refFreq - step).coerceIn(0f, vfd().maxFreq) } }
                            // Moving down wraps from the last index, 6, back to 0.
                            PState.LIST -> selected = (selected + 1) % params.size
                            // The pending value is lowered by one step but never below the entry's
                            // min.
                            PState.EDIT -> { val d = params[selected]; edit = (edit - d.step).coerceAtLeast(d.min) }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    VfdKey("ENTER", "确认", Color(0xFF0E7490)) {
                        when (page) {
                            PState.OUTPUT -> page = PState.LIST
                            // Entering EDIT seeds `edit` from the stored value, so the arrows
                            // adjust from the current setting.
                            PState.LIST -> { edit = params[selected].get(); page = PState.EDIT }
                            // The entry's setter runs while holding the shared lock, including any
                            // clamping it applies. The screen then returns to LIST.
                            PState.EDIT -> { val d = params[selected]; lockSim { d.set(edit) }; hint = "参数 ${d.num} 已保存 = ${d.fmt(edit)}"; page = PState.LIST }
                        }
                    }
                    VfdKey("STOP", "停止", C.red) {
                        // STOP only clears the panel start flag in LOC mode. In REM it shows a
                        // hint and changes nothing.
                        if (vfd().locMode) { lockSim { vfd().panelStart = false }; hint = "面板 STOP" } else hint = "REM 模式：停止由 PLC 的 Q0.0/DI1 控制"
                    }
                    VfdKey("START", "启动", C.greenDark) {
                        // START sets the panel start flag only in LOC mode. In REM it only
                        // explains where the start command comes from.
                        if (vfd().locMode) { lockSim { vfd().panelStart = true }; hint = "面板 START" } else hint = "REM 模式：启动由 PLC 的 Q0.0/DI1 控制"
                    }
                    // Back leaves EDIT for LIST without saving. From any other page it returns to
                    // OUTPUT.
                    VfdKey("◄", "返回", C.panelKey) { page = if (page == PState.EDIT) PState.LIST else PState.OUTPUT }
                }

                Spacer(Modifier.height(6.dp))
                // While a hint is set it replaces the status line. In REM the status line shows
                // the two digital inputs as 0 or 1.
                hint?.let {
                    Text(it, color = Color(0xFF7DD3FC), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                } ?: Text(
                    if (f.vfdLoc) "本地控制 LOC" else "远程控制 REM · DI1=${if (f.di1) "1" else "0"} DI2=${if (f.di2) "1" else "0"}",
                    color = Color(0xFF94A3B8), fontSize = 12.sp, fontFamily = FontFamily.Monospace
                )
            }
        }

        // ---- 端子状态 ----
        SectionCard("端子状态") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                Led(f.di1, "DI1 启停"); Led(f.di2, "DI2 方向")
                // These two indicators take the first two entries of row 1 of the frame's
                // `inputs`.
                Led(f.inputs[1][0], "RO1 运行"); Led(f.inputs[1][1], "RO2 就绪")
                Led(f.vfdRunning, "运行命令")
            }
            Spacer(Modifier.height(6.dp))
            // Output, rpm and current come from the frame. The two ramp times are read straight
            // from `vfd()` without taking the lock.
            Text(
                "输出 ${"%.2f".format(f.vfdOut)} Hz / ${f.rpm} rpm，电流 ${"%.1f".format(f.vfdCurrent)} A，加减速 ${"%.1f".format(vfd().p2202)}/${"%.1f".format(vfd().p2203)}s",
                color = C.dark, fontSize = 12.sp
            )
        }

        Spacer(Modifier.height(8.dp))
        // ---- 参数速查 ----
        SectionCard("考试参数速查（当前值）") {
            // The table shows each entry's stored value through `get()` and `fmt`, and reads the
            // drive each time the screen recomposes.
            params.forEach { d ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    Text(d.num, Modifier.width(54.dp), color = C.dark, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    Text(d.name, Modifier.weight(1f), color = C.dark, fontSize = 12.sp)
                    Text(d.fmt(d.get()), color = C.dark, fontSize = 12.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "重要：\n• 切到可编辑：先 START(运行命令=1) 再写 1001；写 1001/1103/9902 前先 STOP。\n• 1001=1+1002=1→DI1 启停(正转)；1001=2+1002=2→DI1 启停+DI2 方向。\n• 模拟端子给定：1001=2 + 1103=1(AI1，仿真25Hz) → PLC 脉冲启停。\n• 仿真变频器是快速测试模型，不等同 ACS510 全内部控制环。",
                color = C.dark, fontSize = 11.sp, fontFamily = FontFamily.Monospace
            )
            // The button only opens the confirmation dialog.
            TextButton(onClick = { confirm = true }) { Text("恢复出厂参数") }
        }

        Spacer(Modifier.height(8.dp))
        SectionCard("考试操作要点") {
            Text("接线（本地）：REM 模式下 Q0.0→X5 接 VFD DI1(启停)；X6 接 DI2(方向)(正转)", color = C.dark, fontSize = 12.sp)
            Text("接线（异步电机）：VFD U2/V2/W2→电机 U/V/W", color = C.dark, fontSize = 12.sp)
            Text("关键参数：1001=1+1002=1(DI1启停) ｜ 2001/2002/2202/2203 ｜ 1001=2+1002=2（DI1启停+DI2方向）", color = C.dark, fontSize = 12.sp)
            Text("切到 PLC 本地控制：必先 STOP，再将编辑权限切到本地", color = C.dark, fontSize = 12.sp)
        }
    }

    if (confirm) {
        // Confirming resets the drive under the lock, returns to the OUTPUT page so no stale EDIT
        // value survives, and then closes the dialog.
        AlertDialog(onDismissRequest = { confirm = false },
            confirmButton = { TextButton(onClick = { lockSim { vfd().restoreFactory() }; page = PState.OUTPUT; hint = "已恢复出厂参数"; confirm = false }) { Text("确认恢复") } },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("取消") } },
            title = { Text("恢复出厂") }, text = { Text("确定将所有变频器参数恢复默认？") })
    }
}

/**
 * Runs the block while holding `SimRuntime.lock`. `saveNow` is called after `withLock` returns, so
 * saving happens outside the lock. Every drive write on this screen goes through here.
 */
private fun lockSim(block: () -> Unit) {
    SimRuntime.lock.withLock(block)
    SimRuntime.saveNow()
}
