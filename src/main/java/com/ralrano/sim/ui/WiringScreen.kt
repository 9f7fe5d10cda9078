/*
 * Renders a live wiring diagram of a PLC, a frequency drive, a motor, three push buttons and an
 * indicator lamp, plus controls and signal LEDs for the simulation. WiringScreen collects the
 * latest Frame from SimRuntime.frames and hands it to WiringCanvas, the LED rows and the status
 * text, so every new frame redraws the wire colours. Input flows the other way: the momentary
 * buttons call SimRuntime.setButton on press and release, and the switch calls setPlcRun. Canvas
 * terminal dots, labels and wires share hard-coded dp row positions, so any of them moved alone
 * will no longer line up.
 */
package com.ralrano.sim.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrano.sim.sim.Frame
import com.ralrano.sim.sim.SimRuntime

/** 电气接线：绘制 PLC/变频器/电动机/按钮/HL 的示意图，信号线随仿真变色 */
@Composable
fun WiringScreen() {
    // Each Frame emitted by SimRuntime recomposes the whole screen, canvas included, so nothing
    // here caches frame values between frames.
    val f by SimRuntime.frames.collectAsState()
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 12.dp)
    ) {
        SectionCard("电气接线与信号流向", null) {
            WiringCanvas(f)
            Spacer(Modifier.height(4.dp))
            Text("SB1/SB2/SB3 均为常开瞬时按钮（按下导通、松开断开），自锁由程序实现；\n" +
                "Q0.0→DI1 启停、Q0.1→DI2 方向；RO1(运行)→I1.0、RO2(就绪)→I1.1；\n" +
                "电机 U/V/W 由变频器驱动，频率由面板给定。",
                color = Color(0xFF64748B), fontSize = 11.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.height(8.dp))

        SectionCard("现场操作（按住导通）", null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // Index 0, 1 and 2 are paired with SB1→I0.0, SB2→I0.1 and SB3→I0.2, matching how
                // inputs[0][0..2] are labelled in the LED row and on the canvas, so the order must
                // stay in step with those displays.
                MomentaryButton("正转启动", "SB1→I0.0", C.green, { SimRuntime.setButton(0, true) }, { SimRuntime.setButton(0, false) })
                MomentaryButton("反转启动", "SB2→I0.1", C.amber, { SimRuntime.setButton(1, true) }, { SimRuntime.setButton(1, false) })
                MomentaryButton("停 止", "SB3→I0.2", C.red, { SimRuntime.setButton(2, true) }, { SimRuntime.setButton(2, false) })
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Text("PLC 运行开关", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                // The checked state comes from the frame, not local state, so the switch moves
                // only when a later frame reports the new plcRun value.
                Switch(checked = f.plcRun, onCheckedChange = { SimRuntime.setPlcRun(it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = C.green))
                Spacer(Modifier.width(8.dp))
                Chip(if (f.plcRun) "RUN 扫描 ${f.scanCount}" else "STOP",
                    if (f.plcRun) C.green else C.red)
            }
        }
        Spacer(Modifier.height(8.dp))

        SectionCard("信号状态", null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                LedRow(listOf(
                    f.inputs[0][0] to "I0.0 SB1", f.inputs[0][1] to "I0.1 SB2", f.inputs[0][2] to "I0.2 SB3",
                    f.inputs[1][0] to "I1.0 RO1", f.inputs[1][1] to "I1.1 RO2"))
            }
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // The "有输出" LED uses the same 0.05 Hz threshold as the canvas motor wires and the
                // status text, so any output at or below 0.05 counts as none everywhere.
                LedRow(listOf(
                    f.outputs[0][0] to "Q0.0→DI1", f.outputs[0][1] to "Q0.1→DI2", f.outputs[0][2] to "Q0.2 指示",
                    f.vfdRunning to "VFD RUN", (f.vfdOut > 0.05f) to "有输出"))
            }
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                // Branch order matters: STOP is tested first, so it wins even if vfdRunning is
                // still true, and reverse is tested before forward, because vfdRunning alone
                // matches both. With plcRun true, vfdRunning false and vfdOut 12.3, the text reads
                // "电机减速停车中 12.30 Hz".
                val state = when {
                    !f.plcRun -> "PLC 处于 STOP，输出被禁止"
                    f.vfdRunning && f.vfdRev -> "电机反转运行 ${"%.2f".format(f.vfdOut)} Hz / ${f.rpm} rpm"
                    f.vfdRunning -> "电机正转运行 ${"%.2f".format(f.vfdOut)} Hz / ${f.rpm} rpm"
                    f.vfdOut > 0.05f -> "电机减速停车中 %.2f Hz".format(f.vfdOut)
                    else -> "电机停止"
                }
                Text(state, color = if (f.vfdRunning) C.greenDark else C.dark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Draws a polyline whose colour shows whether the signal is on. */
private fun DrawScope.wire(pts: List<Offset>, on: Boolean, sw: Float) {
    val col = if (on) C.wireOn else C.wire
    // Draws one segment per pair of neighbouring points, so six points give five segments; a list
    // with fewer than two points draws nothing.
    for (i in 0 until pts.size - 1) drawLine(col, pts[i], pts[i + 1], sw)
}

@Composable
private fun WiringCanvas(f: Frame) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Converts dp to pixels with the current density, so at density 2.0, dp(84f) gives 168 px.
    fun dp(v: Float) = with(density) { v.dp.toPx() }

    // X positions are fractions of the canvas width, while Y positions are fixed dp values. A
    // wider screen therefore stretches the diagram sideways only. The lowest route, at 346 dp,
    // stays inside the 360 dp height.
    Canvas(Modifier.fillMaxWidth().height(360.dp)) {
        val w = size.width
        fun measure(s: String, style: TextStyle) = textMeasurer.measure(s, style)
        // Centres the text on (x, y). dtextLeft pins its left edge at x and dtextRight pins its
        // right edge at x; all three centre vertically on y.
        fun dtext(r: TextLayoutResult, x: Float, y: Float) {
            drawText(r, topLeft = Offset(x - r.size.width / 2f, y - r.size.height / 2f))
        }
        fun dtextLeft(r: TextLayoutResult, x: Float, y: Float) {
            drawText(r, topLeft = Offset(x, y - r.size.height / 2f))
        }
        fun dtextRight(r: TextLayoutResult, x: Float, y: Float) {
            drawText(r, topLeft = Offset(x - r.size.width, y - r.size.height / 2f))
        }
        val lblStyle = TextStyle(color = Color(0xFF334155), fontSize = 10.sp)
        val labelStyle = TextStyle(color = C.dark, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        val hdrStyle = TextStyle(color = C.dark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        val sub = TextStyle(color = Color(0xFF64748B), fontSize = 10.sp)
        // cornerDp is in dp and is converted at each use, while the stroke and wire width are
        // already in pixels.
        val cornerDp = 10f; val boxStroke = Stroke(dp(2f)); val wireW = dp(3f)

        // PLC
        val pLeft = w * 0.21f; val pW = w * 0.24f; val pTop = dp(6f); val pH = dp(306f) - pTop
        drawRoundRect(Color(0xFFEAF3FB), Offset(pLeft, pTop), Size(pW, pH), CornerRadius(dp(cornerDp), dp(cornerDp)))
        drawRoundRect(Color(0xFF2E6FA3), Offset(pLeft, pTop), Size(pW, pH), CornerRadius(dp(cornerDp), dp(cornerDp)), style = boxStroke)
        dtext(measure("S7-200 SMART", hdrStyle), pLeft + pW / 2f, dp(24f))
        dtext(measure("CPU SR20", sub), pLeft + pW / 2f, dp(46f))

        // VFD
        val vLeft = w * 0.60f; val vW = w * 0.22f; val vTop = dp(6f); val vH = dp(300f) - vTop
        drawRoundRect(Color(0xFFF5F1E8), Offset(vLeft, vTop), Size(vW, vH), CornerRadius(dp(cornerDp), dp(cornerDp)))
        drawRoundRect(Color(0xFF8A6D2F), Offset(vLeft, vTop), Size(vW, vH), CornerRadius(dp(cornerDp), dp(cornerDp)), style = boxStroke)
        dtext(measure("ABB ACS510", hdrStyle), vLeft + vW / 2f, dp(24f))
        dtext(measure("变频器", sub), vLeft + vW / 2f, dp(46f))

        // Motor
        val mx = w * 0.915f; val my = dp(152f); val mr = w * 0.05f
        drawCircle(Color(0xFFFDE9C8), mr, Offset(mx, my))
        drawCircle(Color(0xFFB45309), mr, Offset(mx, my), style = boxStroke)
        drawCircle(Color(0xFF92400E), mr * 0.45f, Offset(mx, my))
        val m3 = measure("M 3~", labelStyle)
        // Offsetting the label centre by half its height places its top edge 5 dp below the bottom
        // of the circle.
        dtext(m3, mx, my + mr + m3.size.height / 2f + dp(5f))

        // Buttons
        val bx = w * 0.085f; val bRadius = dp(13f)
        fun drawButton(rowIdx: Int, name: String, on: Boolean) {
            // Rows fall at 84, 132 and 180 dp, 48 dp apart. These are the same y values used for
            // the PLC I0.x and Q0.x dots, their labels and the button wires.
            val by = dp(84f + rowIdx * 48f)
            drawCircle(if (on) C.green else Color(0xFFB9C6D4), bRadius, Offset(bx, by))
            drawCircle(C.dark, dp(4f), Offset(bx, by))
            val r = measure(name, labelStyle)
            dtext(r, bx, by - bRadius - r.size.height / 2f - dp(5f))
        }
        drawButton(0, "SB1", f.inputs[0][0]); drawButton(1, "SB2", f.inputs[0][1]); drawButton(2, "SB3", f.inputs[0][2])

        // Terminal dots
        fun drawDot(x: Float, y: Float) { drawCircle(C.dark, dp(4f), Offset(x, y)) }
        // The PLC left side has I0.0 to I0.2 at the button rows and I1.0/I1.1 at 236 and 280 dp.
        // The VFD left side uses 84/132 for DI1/DI2 and 236/280 for RO1/RO2, and its right side
        // uses 106/152/198 for U/V/W.
        for (i in 0..2) { drawDot(pLeft, dp(84f + i * 48f)) }
        for (i in 0..1) { drawDot(pLeft, dp(236f + i * 44f)) }
        for (i in 0..2) { drawDot(pLeft + pW, dp(84f + i * 48f)) }
        for (y in listOf(84f, 132f, 236f, 280f)) { drawDot(vLeft, dp(y)) }
        for (i in 0..2) { drawDot(vLeft + vW, dp(106f + i * 46f)) }

        // Labels
        dtextLeft(measure("I0.0", lblStyle), pLeft + dp(10f), dp(84f))
        dtextLeft(measure("I0.1", lblStyle), pLeft + dp(10f), dp(132f))
        dtextLeft(measure("I0.2", lblStyle), pLeft + dp(10f), dp(180f))
        dtextLeft(measure("I1.0", lblStyle), pLeft + dp(10f), dp(236f))
        dtextLeft(measure("I1.1", lblStyle), pLeft + dp(10f), dp(280f))
        dtextRight(measure("Q0.0", lblStyle), pLeft + pW - dp(10f), dp(84f))
        dtextRight(measure("Q0.1", lblStyle), pLeft + pW - dp(10f), dp(132f))
        dtextRight(measure("Q0.2", lblStyle), pLeft + pW - dp(10f), dp(180f))
        dtextLeft(measure("DI1", lblStyle), vLeft + dp(10f), dp(84f))
        dtextLeft(measure("DI2", lblStyle), vLeft + dp(10f), dp(132f))
        dtextLeft(measure("RO1", lblStyle), vLeft + dp(10f), dp(236f))
        dtextLeft(measure("RO2", lblStyle), vLeft + dp(10f), dp(280f))
        dtextRight(measure("U", lblStyle), vLeft + vW - dp(10f), dp(106f))
        dtextRight(measure("V", lblStyle), vLeft + vW - dp(10f), dp(152f))
        dtextRight(measure("W", lblStyle), vLeft + vW - dp(10f), dp(198f))

        // Wires
        wire(listOf(Offset(bx + bRadius, dp(84f)), Offset(pLeft, dp(84f))), f.inputs[0][0], wireW)
        wire(listOf(Offset(bx + bRadius, dp(132f)), Offset(pLeft, dp(132f))), f.inputs[0][1], wireW)
        wire(listOf(Offset(bx + bRadius, dp(180f)), Offset(pLeft, dp(180f))), f.inputs[0][2], wireW)
        // These two wires take their colour from f.di1 and f.di2, not from outputs[0][0] and
        // outputs[0][1] shown in the LED row.
        wire(listOf(Offset(pLeft + pW, dp(84f)), Offset(vLeft, dp(84f))), f.di1, wireW)
        wire(listOf(Offset(pLeft + pW, dp(132f)), Offset(vLeft, dp(132f))), f.di2, wireW)

        // The RO1 return wire leaves the VFD, steps 10 dp left, drops to 326 dp below both boxes,
        // runs left to 34 dp outside the PLC, then climbs to its row. RO2 uses 22 dp, 346 dp and
        // 46 dp, so it runs outside and below RO1 and the two routes never overlap.
        val rx1 = vLeft - dp(10f); val by1 = dp(326f); val lx1 = pLeft - dp(34f); val ry1 = dp(236f)
        wire(listOf(Offset(vLeft, ry1), Offset(rx1, ry1), Offset(rx1, by1), Offset(lx1, by1), Offset(lx1, ry1), Offset(pLeft, ry1)), f.inputs[1][0], wireW)
        val rx2 = vLeft - dp(22f); val by2 = dp(346f); val lx2 = pLeft - dp(46f); val ry2 = dp(280f)
        wire(listOf(Offset(vLeft, ry2), Offset(rx2, ry2), Offset(rx2, by2), Offset(lx2, by2), Offset(lx2, ry2), Offset(pLeft, ry2)), f.inputs[1][1], wireW)

        // The lamp centre is 16 dp right of the PLC box and 40 dp below the Q0.2 row, at 220 dp.
        // The wire stops 12 dp above the centre, which is exactly the top of the 12 dp-radius
        // lamp.
        val hx = pLeft + pW + dp(16f); val hy = dp(180f) + dp(40f)
        wire(listOf(Offset(pLeft + pW, dp(180f)), Offset(hx, dp(180f)), Offset(hx, hy - dp(12f))), f.outputs[0][2], wireW)
        drawCircle(if (f.outputs[0][2]) Color(0xFFFDE047) else Color(0xFFE2E8F0), dp(12f), Offset(hx, hy))
        drawCircle(Color(0xFFA16207), dp(12f), Offset(hx, hy), style = boxStroke)
        val hl = measure("HL", lblStyle); dtext(hl, hx, hy + dp(12f) + hl.size.height / 2f + dp(3f))

        // Motor wires
        val out = f.vfdOut > 0.05f
        val outX = vLeft + vW
        val uy = dp(106f); val vy = dp(152f); val wy = dp(198f)
        // Using 0.866 (cos 30°) and 0.5 (sin 30°) makes U and W end on the circle 30° above and
        // below its leftmost point, while V ends at the leftmost point itself.
        val endX = mx - mr * 0.866f; val endDy = mr * 0.5f
        wire(listOf(Offset(outX, uy), Offset(endX, my - endDy)), out, wireW)
        wire(listOf(Offset(outX, vy), Offset(mx - mr, my)), out, wireW)
        wire(listOf(Offset(outX, wy), Offset(endX, my + endDy)), out, wireW)

        // The text top sits at 312 dp, 12 dp below the VFD box bottom at 300 dp; adding half the
        // text height converts that top into the centre that dtext expects.
        val statusY = dp(300f) + dp(12f)
        // The first %.2f takes vfdRef and the second takes vfdOut; for example, 50 and 49.874 with
        // vfdRev false give "给定 50.00Hz  输出 49.87Hz  FWD", followed by the rpm.
        val statusLabel = "给定 %.2fHz  输出 %.2fHz  ${if (f.vfdRev) "REV" else "FWD"}  ${f.rpm}rpm".format(f.vfdRef, f.vfdOut)
        val st = measure(statusLabel, lblStyle.copy(color = C.greenDark, fontWeight = FontWeight.SemiBold))
        dtext(st, vLeft + vW / 2f, statusY + st.size.height / 2f)
    }
}
