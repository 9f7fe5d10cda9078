/*
 * Renders a motor-drive status screen from the latest simulation frame. MotorScreen collects
 * SimRuntime.frames as state, so each new Frame recomposes the column. It passes that frame to the
 * motor drawing, the state chips, four gauges and the ramp chart. Acceleration and deceleration
 * times and the max frequency come from SimRuntime.vfd, not the frame. Output above 0.05 counts as
 * still turning even when the drive is not running, so coast-down is shown as motion.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrano.sim.sim.Frame
import com.ralrano.sim.sim.SimRuntime

// 电机动画、运行参数与加减速斜坡曲线。
@Composable
fun MotorScreen() {
    val f by SimRuntime.frames.collectAsState()
    val vfd = SimRuntime.vfd
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 12.dp)
    ) {
        SectionCard("三相异步电动机  Y2-112M-4  4.0kW  380V  8.7A  1440rpm", null) {
            MotorCanvas(f)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                // Order matters. Running with the reverse flag is checked first, then running.
                // Output above 0.05 while not running is read as coasting down; for example,
                // vfdRunning false and vfdOut 12.3 gives the decelerating-stop text.
                val st = when {
                    f.vfdRunning && f.vfdRev -> "反转运行"
                    f.vfdRunning -> "正转运行"
                    f.vfdOut > 0.05f -> "减速停止"
                    else -> "停止"
                }
                // The colour uses the same thresholds as the text above: green while running,
                // amber while coasting, dark when stopped.
                Chip(st, if (f.vfdRunning) C.greenDark else if (f.vfdOut > 0.05f) C.amber else C.dark)
                Spacer(Modifier.width(10.dp))
                Chip(
                    when {
                        // The accelerating flag is read from the runtime object, not from the
                        // frame. Because this case comes first, a running drive that is still
                        // ramping shows the ramping text instead of constant speed.
                        f.vfdOut > 0.05f && SimRuntime.vfd.accelerating -> "加/减速中"
                        f.vfdRunning -> "恒速运行"
                        else -> "待机"
                    },
                    Color(0xFF475569)
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        SectionCard("运行参数", null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // Frequencies show two decimals and current shows one; rpm is printed as its plain
                // toString.
                Gauge("输出频率", "%.2f".format(f.vfdOut), "Hz"); Gauge("转速", f.rpm.toString(), "rpm")
                Gauge("电流", "%.1f".format(f.vfdCurrent), "A"); Gauge("给定", "%.2f".format(f.vfdRef), "Hz")
            }
            Spacer(Modifier.height(6.dp))
            val acc = "加速时间 %.1fs / 减速时间 %.1fs（0→最大频率）".format(vfd.p2202, vfd.p2203)
            // Worked example for the 4-pole motor: 120 × 50 / 4 = 1500 rpm.
            Text("同步转速 = 120f/p（4极电机 30f）：50Hz → 1500rpm，25Hz → 750rpm；$acc", color = Color(0xFF64748B), fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        SectionCard("加减速斜坡曲线（绿色=实际频率，橙色虚线=给定目标）", null) { RampCanvas(f, vfd.maxFreq) }
    }
}

/**
 * Shows the value in large monospace text above a smaller "label (unit)" caption.
 */
@Composable private fun Gauge(label: String, value: String, unit: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = C.dark, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text("$label ($unit)", color = Color(0xFF64748B), fontSize = 11.sp)
    }
}

@Composable private fun MotorCanvas(f: Frame) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    Canvas(Modifier.fillMaxWidth().height(230.dp)) {
        // Arrow and label sizes go through density, so they stay a fixed dp size. The motor body
        // instead scales with the canvas height.
        fun dpPx(value: Float): Float = with(density) { value.dp.toPx() }
        // The centre is shifted down 6 px to leave room for the terminal box drawn above the
        // stator.
        val cx = size.width / 2f; val cy = size.height / 2f + 6f
        val sr = size.height * 0.36f
        val statorEdge = Color(0xFFB45309)
        // There are 24 ticks, one every 15 degrees, from 0.92 to 1.04 of the stator radius. The
        // filled disc drawn next covers them up to radius sr, so only the stubs from 1.0 to 1.04
        // stay visible.
        for (i in 0 until 24) {
            val a = Math.toRadians((i * 15).toDouble())
            drawLine(statorEdge, Offset(cx + (sr * 0.92 * Math.cos(a)).toFloat(), cy + (sr * 0.92 * Math.sin(a)).toFloat()),
                Offset(cx + (sr * 1.04 * Math.cos(a)).toFloat(), cy + (sr * 1.04 * Math.sin(a)).toFloat()), strokeWidth = 5f)
        }
        drawCircle(Color(0xFFFBD38D), sr, Offset(cx, cy))
        drawCircle(statorEdge, sr, Offset(cx, cy), style = Stroke(width = 4f))
        drawCircle(Color(0xFF78350F), sr * 0.78f, Offset(cx, cy), style = Stroke(width = 2f))
        // The frame angle is in degrees. Canvas y grows downward, so a rising angle turns the
        // spokes clockwise on screen.
        val rr = sr * 0.7f; val ra = Math.toRadians(f.motorAngle.toDouble())
        drawCircle(Color(0xFF334155), rr, Offset(cx, cy))
        // Three lines run from the centre at the rotor angle plus 0, 60 and 120 degrees.
        for (i in 0 until 3) { val a = ra + i * Math.toRadians(60.0)
            drawLine(Color(0xFFCBD5E1), Offset(cx, cy), Offset(cx + (rr * Math.cos(a)).toFloat(), cy + (rr * Math.sin(a)).toFloat()), strokeWidth = 8f) }
        drawCircle(Color(0xFFE2E8F0), sr * 0.16f, Offset(cx, cy)); drawCircle(Color(0xFF475569), sr * 0.16f, Offset(cx, cy), style = Stroke(width = 3f))
        // The terminal box sits just above the stator. It spans from half a radius left of centre
        // to the centre.
        drawRect(Color(0xFF92400E), Offset(cx - sr * 0.5f, cy - sr - 16f), Size(sr * 0.5f, 18f))
        // 方向指示
        val run = f.vfdOut > 0.05f; val fwdA = run && !f.vfdRev; val revA = run && f.vfdRev
        val arrowOn = C.green; val arrowOff = Color(0xFFB9C6D4)
        val arrowGap = dpPx(16f); val arrowLen = dpPx(30f); val arrowHalf = dpPx(10f); val arrowTail = dpPx(4f); val arrowStroke = dpPx(5f)
        // The forward arrowhead is a triangle with its base 16 dp outside the stator and its tip
        // at 30 dp, 20 dp tall. Its shaft runs from 4 dp out to the base.
        val fwd = Path().apply { moveTo(cx + sr + arrowGap, cy - arrowHalf); lineTo(cx + sr + arrowLen, cy); lineTo(cx + sr + arrowGap, cy + arrowHalf); close() }
        drawPath(fwd, if (fwdA) arrowOn else arrowOff)
        drawLine(if (fwdA) arrowOn else arrowOff, Offset(cx + sr + arrowTail, cy), Offset(cx + sr + arrowGap, cy), strokeWidth = arrowStroke)
        // Mirror image on the left side for reverse.
        val rev = Path().apply { moveTo(cx - sr - arrowGap, cy - arrowHalf); lineTo(cx - sr - arrowLen, cy); lineTo(cx - sr - arrowGap, cy + arrowHalf); close() }
        drawPath(rev, if (revA) arrowOn else arrowOff)
        drawLine(if (revA) arrowOn else arrowOff, Offset(cx - sr - arrowTail, cy), Offset(cx - sr - arrowGap, cy), strokeWidth = arrowStroke)
        val lbl = TextStyle(color = C.dark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        val fwdLabelX = cx + sr + dpPx(4f); val dirLabelY = cy + arrowHalf
        val dirFwd = textMeasurer.measure("正转 →", lbl); val dirRev = textMeasurer.measure("← 反转", lbl)
        drawText(dirFwd, topLeft = Offset(fwdLabelX, dirLabelY + dpPx(4f)))
        // Subtracting the measured width right-aligns the reverse label so it ends 4 dp left of
        // the stator.
        drawText(dirRev, topLeft = Offset(cx - sr - dpPx(4f) - dirRev.size.width, dirLabelY + dpPx(4f)))
        val fwdPanelY = cy + sr + dpPx(10f)
        val fwdPnl = textMeasurer.measure("FWD", lbl.copy(color = if (run && !f.vfdRev) C.greenDark else Color(0xFF94A3B8)))
        drawText(fwdPnl, topLeft = Offset(cx - fwdPnl.size.width / 2f, fwdPanelY))
        // REV is stacked below FWD using the measured height of FWD plus 4 dp.
        val revPanelY = fwdPanelY + (fwdPnl.size.height + dpPx(4f))
        val revPnl = textMeasurer.measure("REV", lbl.copy(color = if (run && f.vfdRev) C.greenDark else Color(0xFF94A3B8)))
        drawText(revPnl, topLeft = Offset(cx - revPnl.size.width / 2f, revPanelY))
    }
}

@Composable private fun RampCanvas(f: Frame, maxFreqIn: Float) {
    Canvas(Modifier.fillMaxWidth().height(160.dp)) {
        // Margins are raw pixels: 34 on the left for the axis and 22 at the bottom.
        val left = 34f; val right = size.width - 10f; val top = 10f; val bottom = size.height - 22f
        val w = right - left; val h = bottom - top
        // Clamping to at least 1 keeps the division in yOf finite when max frequency is zero or
        // negative.
        val maxF = maxFreqIn.coerceAtLeast(1f)
        // With maxF 50, v 25 maps to half the plot height. v 60 has ratio 1.2 and is clamped to
        // 1.05, so overshoot shows only 5% above the top gridline. Negative values sit on the
        // axis.
        fun yOf(v: Float) = bottom - (v / maxF).coerceIn(0f, 1.05f) * h
        drawLine(Color(0xFF94A3B8), Offset(left, top), Offset(left, bottom), strokeWidth = 2f)
        drawLine(Color(0xFF94A3B8), Offset(left, bottom), Offset(right, bottom), strokeWidth = 2f)
        // Five gridlines mark 0, 25, 50, 75 and 100% of max frequency; the 0% line lies on the x
        // axis.
        for (i in 0..4) { val y = bottom - (h * i / 4f)
            drawLine(Color(0xFFE2E8F0), Offset(left, y), Offset(right, y), strokeWidth = 1f) }
        val dash = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f)
        // n samples give n - 1 segments spread evenly across the width, so 101 samples step by
        // w/100. Fewer than two samples draw nothing.
        for (i in 0 until f.rampTarget.size - 1) {
            val x0 = left + w * i / (f.rampTarget.size - 1).toFloat(); val x1 = left + w * (i + 1) / (f.rampTarget.size - 1).toFloat()
            drawLine(Color(0xFFF59E0B), Offset(x0, yOf(f.rampTarget[i])), Offset(x1, yOf(f.rampTarget[i + 1])),
                strokeWidth = 2f, pathEffect = dash)
        }
        // The actual output is drawn after the target so the solid line sits on top of the dashed
        // one.
        for (i in 0 until f.rampOut.size - 1) {
            val x0 = left + w * i / (f.rampOut.size - 1).toFloat(); val x1 = left + w * (i + 1) / (f.rampOut.size - 1).toFloat()
            drawLine(C.wireOn, Offset(x0, yOf(f.rampOut[i])), Offset(x1, yOf(f.rampOut[i + 1])), strokeWidth = 3f)
        }
    }
}
