/*
 * Shared Compose widgets for a control-panel style screen: titled cards, round indicator lamps,
 * tags, press-and-hold buttons, keypad keys, monospaced display lines and a labelled text input.
 * The two press widgets work the same way. A pointer handler keeps a remembered pressed flag true
 * for as long as a touch lasts, and a LaunchedEffect keyed on that flag turns each change into the
 * caller's callbacks. Those callbacks therefore run in the effect's coroutine, not inside the
 * gesture handler. The other widgets only lay out text and shapes from their arguments.
 */
package com.ralrano.sim.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun SectionCard(title: String, modifier: Modifier? = Modifier, content: @Composable () -> Unit) {
    // A null modifier falls back to a plain Modifier, and fillMaxWidth is applied either way, so
    // the card always spans the width it is given.
    Card((modifier ?: Modifier).fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White),
         elevation = CardDefaults.cardElevation(1.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = C.dark)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

@Composable
fun Led(on: Boolean, label: String, color: Color = C.green) {
    Column(Modifier.padding(horizontal = 6.dp, vertical = 0.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // When off, the lamp shows a fixed grey fill rather than a dimmed version of the colour
        // argument. The border stays the same in both states.
        Box(Modifier.size(16.dp).clip(CircleShape)
            .background(if (on) color else Color(0xFFD6DEE7))
            .border(2.dp, Color(0xFF64748B), CircleShape))
        Spacer(Modifier.height(2.dp))
        Text(label, color = C.dark, fontSize = 10.sp)
    }
}

@Composable
fun Chip(text: String, bg: Color, fg: Color = Color.White) {
    Box(Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart) {
        Text(text, color = fg, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun MomentaryButton(label: String, sub: String, color: Color, onDown: () -> Unit, onUp: () -> Unit) {
    var pressed by remember { mutableStateOf(false) }
    // The effect also runs on first composition, when pressed starts false, so onUp is called once
    // before any touch has happened.
    LaunchedEffect(pressed) { if (pressed) onDown() else onUp() }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(96.dp, 62.dp).clip(RoundedCornerShape(10.dp))
                .background(if (pressed) color.copy(alpha = 0.65f) else color)
                .border(3.dp, C.dark.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                .pointerInput(Unit) {
                    // tryAwaitRelease returns whether the press ends by release or by
                    // cancellation, so pressed is reset, and onUp follows, in both cases.
                    detectTapGestures(onPress = { pressed = true; tryAwaitRelease(); pressed = false })
                },
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(sub, color = Color.White.copy(alpha = 0.85f), fontSize = 10.sp)
            }
        }
    }
}

@Composable
fun VfdKey(label: String, sub: String? = null, color: Color = C.panelKey, textColor: Color = Color.White,
           isRepeatable: Boolean = false, onTap: () -> Unit = {}, onStep: (Int) -> Unit = {}) {
    var pressed by remember { mutableStateOf(false) }
    LaunchedEffect(pressed) {
        // A release restarts the effect with pressed false and returns here, so nothing is fired
        // on release.
        if (!pressed) return@LaunchedEffect
        // Without repeat, the key acts once on press, not on release: onTap, or a trailing lambda
        // given as onStep(0).
        if (!isRepeatable) { onTap(); onStep(0); return@LaunchedEffect }
        // Step 0 fires as soon as the press lands, before any delay.
        var n = 0; onStep(n)
        // Releasing the key cancels this effect, which interrupts the pending delay. The while
        // check only guards the moment between steps. The delays speed up as the hold goes on: 300
        // ms for steps 1–4 (step 4 at 1200 ms), 140 ms for steps 5–12 (2320 ms), 75 ms for steps
        // 13–30 (3670 ms), then 45 ms per step.
        while (pressed) { delay(if (n < 4) 300L else if (n < 12) 140L else if (n < 30) 75L else 45L); n++; onStep(n) }
    }
    Box(
        Modifier.size(62.dp, 52.dp).clip(RoundedCornerShape(10.dp))
            .background(if (pressed) color.copy(alpha = 0.55f) else color)
            .border(1.dp, Color(0xFF0B1220), RoundedCornerShape(10.dp))
            .pointerInput(Unit) { detectTapGestures(onPress = { pressed = true; tryAwaitRelease(); pressed = false }) },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The caption is skipped only when sub is null. An empty string still adds an empty
            // line of text.
            if (sub != null) Text(sub, color = textColor.copy(alpha = 0.8f), fontSize = 8.sp)
        }
    }
}

@Composable
fun LcdLine(text: String, fontSize: Int = 13, modifier: Modifier = Modifier) {
    Text(
        text, modifier = modifier, color = C.lcdText, fontSize = fontSize.sp,
        fontFamily = FontFamily.Monospace
    )
}

@Composable
fun LedRow(items: List<Pair<Boolean, String>>, modifier: Modifier = Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // One lamp is drawn per pair, in list order, always in the default green. An empty list
        // gives an empty row.
        items.forEach { (on, label) -> Led(on, label) }
    }
}

/** A labelled single-line text input. */
@Composable
fun InputField(state: TextFieldState, label: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        // With an empty label the caption is left out, so the field sits at the top of the column.
        if (label.isNotEmpty()) Text(label, color = Color(0xFF64748B), fontSize = 10.sp)
        // The text is held in the caller's TextFieldState, so the caller reads and clears it
        // there. SingleLine keeps the input to one line.
        BasicTextField(state, Modifier.fillMaxWidth().border(1.dp, C.wire, RoundedCornerShape(4.dp)).padding(8.dp, 6.dp),
            textStyle = TextStyle(color = C.dark, fontSize = 14.sp), lineLimits = TextFieldLineLimits.SingleLine)
    }
}
