package com.ralrano.sim.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrano.sim.sim.Branch
import com.ralrano.sim.sim.Contact
import com.ralrano.sim.sim.ContactType
import com.ralrano.sim.sim.Frame
import com.ralrano.sim.sim.Network
import com.ralrano.sim.sim.Operand
import com.ralrano.sim.sim.OutputElem
import com.ralrano.sim.sim.OutputKind
import com.ralrano.sim.sim.SimRuntime

/** Instruction-bar and cross-reference names of the contact kinds. */
val contactLabels = mapOf(
    ContactType.NO to "常开", ContactType.NC to "常闭", ContactType.PEDGE to "P", ContactType.NEDGE to "N",
    ContactType.EQ to "==", ContactType.NE to "<>", ContactType.GT to ">", ContactType.LT to "<",
    ContactType.GE to ">=", ContactType.LE to "<=",
)
private val compares = listOf(ContactType.EQ, ContactType.NE, ContactType.GT, ContactType.LT, ContactType.GE, ContactType.LE)
private val bitAreas = listOf(Operand.Area.I, Operand.Area.Q, Operand.Area.M, Operand.Area.SM)
val pouNames = listOf("MAIN", "SBR_0", "INT_0")

private data class NumRequest(val title: String, val value: Int, val onOk: (Int) -> Unit)

/** The areas an element may address. */
private fun contactAreas(c: Contact) = if (c.type in compares) listOf(Operand.Area.VW)
    else bitAreas + listOf(Operand.Area.T, Operand.Area.C)
private fun outputAreas(o: OutputElem) = when {
    o.isTimer() -> listOf(Operand.Area.T)
    o.isCounter() -> listOf(Operand.Area.C)
    o.isData() -> listOf(Operand.Area.VW)
    o.kind == OutputKind.RESET -> listOf(Operand.Area.Q, Operand.Area.M, Operand.Area.T, Operand.Area.C)
    else -> listOf(Operand.Area.Q, Operand.Area.M)
}

/** A branch with other contacts and the same place in the ladder. */
private fun Branch.with(contacts: List<Contact>) =
    Branch(contacts).also { it.parentBranch = parentBranch; it.parentIndex = parentIndex }
private fun newContact() = Contact(ContactType.NO, Operand(Operand.Area.I, 0))

/** Inserts a contact at index i of branch bi; child branches keep hanging off the same contact. */
private fun insertContact(net: Network, bi: Int, i: Int) {
    val b = net.branches[bi]
    net.branches[bi] = b.with(b.contacts.toMutableList().apply { add(i, newContact()) })
    net.branches.forEach { if (it.parentBranch == bi && it.parentIndex >= i) it.parentIndex++ }
}

private fun deleteBranch(net: Network, bi: Int) {
    net.branches.removeAt(bi)
    net.branches.forEach { if (it.parentBranch == bi) it.parentBranch = -1 else if (it.parentBranch > bi) it.parentBranch-- }
}

/** Deletes contact i of branch bi; a branch left empty goes too, but never the network's last one. */
private fun deleteContact(net: Network, bi: Int, i: Int) {
    val b = net.branches[bi]
    if (b.contacts.size == 1) { if (net.branches.size > 1) deleteBranch(net, bi); return }
    net.branches[bi] = b.with(b.contacts.toMutableList().apply { removeAt(i) })
    net.branches.forEach { if (it.parentBranch == bi && it.parentIndex >= i && it.parentIndex > 0) it.parentIndex-- }
}

private fun geomOf(net: Network, d: Density): Geom = with(d) {
    val maxC = (net.branches.maxOfOrNull { it.startCol() + it.contacts.size } ?: 1).coerceAtLeast(1)
    val rowH = 60.dp.toPx(); val cw = 64.dp.toPx(); val outW = 130.dp.toPx(); val railW = 10.dp.toPx()
    Geom(rowH, cw, outW, railW, railW + maxC * cw + outW, rowH * net.branches.size.coerceAtLeast(1), maxC)
}

/** What a tap at (x, y) of a network's ladder hits. */
private fun hitTest(net: Network, g: Geom, x: Float, y: Float): TapTarget? {
    if (x >= g.railW + g.maxC * g.cw) return TapTarget.OutputTap
    val bi = (y / g.rowH).toInt()
    val b = net.branches.getOrNull(bi) ?: return null
    val ci = ((x - g.railW) / g.cw).toInt() - b.startCol()
    return when {
        x < g.railW || ci < 0 -> TapTarget.BranchTap(bi)
        ci < b.contacts.size -> TapTarget.ContactTap(bi, ci)
        else -> TapTarget.TrailingTap(bi)
    }
}

private fun netOf(s: Sel) = when (s) {
    is Sel.NetSel -> s.net; is Sel.ContactSel -> s.net; is Sel.BranchSel -> s.net; is Sel.OutputSel -> s.net
}

/** A selection that still points into the shown list. */
private fun Sel.valid(list: List<Network>): Boolean {
    val net = list.getOrNull(netOf(this)) ?: return false
    return when (this) {
        is Sel.ContactSel -> index < (net.branches.getOrNull(branch)?.contacts?.size ?: 0)
        is Sel.BranchSel -> branch < net.branches.size
        else -> true
    }
}

/** 「程序」: LAD editor of MAIN / SBR_0 / INT_0 with instruction bar, menus and dock windows. */
@Composable
fun LadderScreen() {
    // The frame is read where it is drawn, so each tick redraws the ladders without recomposing the editor.
    val frame = SimRuntime.frames.collectAsState()
    val pou by remember { derivedStateOf { frame.value.pou } }
    val programVersion by remember { derivedStateOf { frame.value.programVersion } }
    val plcRun by remember { derivedStateOf { frame.value.plcRun } }
    val intMs by remember { derivedStateOf { frame.value.intMs } }
    var edits by remember { mutableIntStateOf(0) }
    var selState by remember { mutableStateOf<Sel?>(null) }
    var opReq by remember { mutableStateOf<OperandRequest?>(null) }
    var numReq by remember { mutableStateOf<NumRequest?>(null) }
    var menu by remember { mutableStateOf("") }
    val list = remember(edits, pou, programVersion) { SimRuntime.curList() }
    val sel = selState?.takeIf { it.valid(list) }

    /** Every program edit goes through mutate, so it is undoable and saved. */
    fun edit(block: (MutableList<Network>) -> Unit) { SimRuntime.mutate { block(SimRuntime.curList()) }; edits++ }
    fun pickOperand(s: Sel) {
        val net = list[netOf(s)]
        when (s) {
            is Sel.ContactSel -> { val c = net.branches[s.branch].contacts[s.index]
                opReq = OperandRequest("触点操作数", contactAreas(c), c.op) { op ->
                    edit { it[s.net].branches[s.branch].contacts[s.index].op = op } } }
            is Sel.OutputSel -> if (!net.output.isCall()) opReq = OperandRequest("输出操作数", outputAreas(net.output), net.output.op) { op ->
                edit { it[s.net].output.op = op } }
            else -> {}
        }
    }
    fun onTap(ni: Int, t: TapTarget) {
        val s = when (t) {
            is TapTarget.ContactTap -> Sel.ContactSel(ni, t.branch, t.index)
            is TapTarget.TrailingTap -> Sel.BranchSel(ni, t.branch)
            is TapTarget.BranchTap -> Sel.BranchSel(ni, t.branch)
            TapTarget.OutputTap -> Sel.OutputSel(ni)
        }
        // Tapping the selected contact or output again opens the operand picker at once.
        if (s == sel) pickOperand(s) else selState = s
    }

    Column(Modifier.fillMaxSize()) {
        // ---- 工具栏 ----
        Row(Modifier.fillMaxWidth().background(Color.White).horizontalScroll(rememberScrollState()).padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            pouNames.forEachIndexed { i, name ->
                Box(Modifier.clickable { SimRuntime.currentPou = i; selState = null; edits++ }) {
                    Chip(name, if (pou == i) C.blue else C.wire)
                }
            }
            ToolButton("↶") { SimRuntime.undo(); edits++ }
            ToolButton("↷") { SimRuntime.redo(); edits++ }
            ToolButton("示例程序") { SimRuntime.loadExample(); selState = null; edits++ }
            ToolButton("清空") { SimRuntime.clearProgram(); selState = null; edits++ }
            Box {
                ToolButton("网络") { menu = "net" }
                DropdownMenu(menu == "net", { menu = "" }) {
                    val at = sel?.let { netOf(it) }
                    DropdownMenuItem({ Text("插入网络") }, {
                        menu = ""; edit { it.add(at?.plus(1) ?: it.size, SimRuntime.defaultNetwork()) }
                    })
                    DropdownMenuItem({ Text("删除网络") }, { menu = ""; selState = null; edit { it.removeAt(at!!) } }, enabled = at != null)
                    DropdownMenuItem({ Text("复制") }, { menu = ""; SimRuntime.copyNetwork(at!!) }, enabled = at != null)
                    DropdownMenuItem({ Text("粘贴") }, { menu = ""; SimRuntime.pasteNetwork(); edits++ },
                        enabled = SimRuntime.getNetClipboard() != null)
                }
            }
            Box {
                ToolButton("PLC") { menu = "plc" }
                DropdownMenu(menu == "plc", { menu = "" }) {
                    DropdownMenuItem({ Text(if (plcRun) "STOP" else "RUN") }, { menu = ""; SimRuntime.setPlcRun(!SimRuntime.getPlcRun()) })
                    DropdownMenuItem({ Text("定时中断 $intMs ms") }, {
                        menu = ""; numReq = NumRequest("定时中断周期 (ms，10~1000，0=关)", SimRuntime.intMs) { SimRuntime.updateIntMs(it) }
                    })
                }
            }
            Box {
                ToolButton("视图") { menu = "view" }
                DropdownMenu(menu == "view", { menu = "" }) {
                    DropdownMenuItem({ Text((if (SimRuntime.showSymbols) "✓ " else "") + "符号寻址") },
                        { menu = ""; SimRuntime.updateShowSymbols(!SimRuntime.showSymbols); edits++ })
                }
            }
            ProjectButtons { selState = null; edits++ }
            Chip(if (plcRun) "RUN" else "STOP", if (plcRun) C.green else C.red)
        }

        // ---- 网络 ----
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(6.dp)) {
            if (list.isEmpty()) Text("${pouNames[pou]} 没有网络：网络 → 插入网络", color = C.wire, fontSize = 12.sp)
            list.forEachIndexed { ni, net ->
                Column(Modifier.padding(bottom = 6.dp).background(Color.White)) {
                    Row(Modifier.fillMaxWidth().background(Color(0xFFE2E8F0)).dashedFrame(sel == Sel.NetSel(ni))
                        .clickable { selState = Sel.NetSel(ni) }.padding(6.dp, 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("网络 ${ni + 1}", color = C.dark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(net.title, color = C.dark, fontSize = 12.sp)
                        Text(net.comment, color = Color(0xFF64748B), fontSize = 11.sp, maxLines = 1)
                    }
                    Box(Modifier.horizontalScroll(rememberScrollState())) {
                        LadderCanvas(net, ni, pou, edits + programVersion, frame, sel) { onTap(ni, it) }
                    }
                }
            }
        }

        // ---- 指令条 ----
        if (sel != null) Row(Modifier.fillMaxWidth().background(Color(0xFFDBEAFE)).horizontalScroll(rememberScrollState()).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            val net = list[netOf(sel)]
            when (sel) {
                is Sel.NetSel -> Text("网络 ${sel.net + 1}：用「网络」菜单插入、删除、复制、粘贴", fontSize = 12.sp, color = C.dark)
                is Sel.ContactSel -> {
                    val (n, b, i) = Triple(sel.net, sel.branch, sel.index)
                    val c = net.branches[b].contacts[i]
                    listOf(ContactType.NO, ContactType.NC, ContactType.PEDGE, ContactType.NEDGE).forEach { t ->
                        ToolButton(contactLabels.getValue(t)) { edit { it[n].branches[b].contacts[i].type = t } }
                    }
                    compares.forEach { t ->
                        ToolButton(contactLabels.getValue(t)) {
                            numReq = NumRequest("比较常数（VW ${contactLabels[t]} 常数）", c.cmpVal) { v ->
                                edit { val cc = it[n].branches[b].contacts[i]
                                    cc.type = t; cc.cmpVal = v
                                    if (cc.op.area != Operand.Area.VW) cc.op = Operand(Operand.Area.VW, 0) }
                            }
                        }
                    }
                    ToolButton("操作数") { pickOperand(sel) }
                    ToolButton("左插") { edit { insertContact(it[n], b, i) }; selState = Sel.ContactSel(n, b, i) }
                    ToolButton("右插") { edit { insertContact(it[n], b, i + 1) }; selState = Sel.ContactSel(n, b, i + 1) }
                    ToolButton("并联") { edit { it[n].branches.add(Branch(mutableListOf(newContact()))) } }
                    ToolButton("⤷ 分支") {
                        edit { it[n].branches.add(Branch(mutableListOf(newContact())).also { nb -> nb.parentBranch = b; nb.parentIndex = i }) }
                    }
                    if (net.branches.size > 1 || net.branches[b].contacts.size > 1)
                        ToolButton("删除") { edit { deleteContact(it[n], b, i) }; selState = null }
                }
                is Sel.BranchSel -> {
                    ToolButton("追加触点") { edit { insertContact(it[sel.net], sel.branch, it[sel.net].branches[sel.branch].contacts.size) } }
                    if (net.branches.size > 1) ToolButton("删除支路") { edit { deleteBranch(it[sel.net], sel.branch) }; selState = null }
                }
                is Sel.OutputSel -> {
                    val o = net.output
                    OutputKind.entries.forEach { k ->
                        ToolButton(k.label) {
                            edit { val old = it[sel.net].output
                                it[sel.net].output = OutputElem(k, old.op).also { ne -> ne.pt = old.pt; ne.src = old.src } }
                        }
                    }
                    if (!o.isCall()) ToolButton("操作数") { pickOperand(sel) }
                    if (o.isTimer() || o.isCounter()) ToolButton(if (o.isTimer()) "PT" else "PV") {
                        numReq = NumRequest(if (o.isTimer()) "预设时间 PT (ms)" else "预设值 PV", o.pt) { v -> edit { it[sel.net].output.pt = v } }
                    }
                    if (o.isData()) ToolButton("IN") {
                        numReq = NumRequest("输入常数 IN", o.src) { v -> edit { it[sel.net].output.src = v } }
                    }
                }
            }
        }

        // ---- 底部窗口 ----
        DockWindows(frame, programVersion)
    }

    opReq?.let { OperandDialog(it) { opReq = null } }
    numReq?.let { r -> NumberDialog(r.title, r.value, { numReq = null }) { r.onOk(it); numReq = null } }
}

@Composable
fun ToolButton(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick, contentPadding = PaddingValues(8.dp, 0.dp),
        modifier = Modifier.height(32.dp)) { Text(label, fontSize = 12.sp, color = C.dark) }
}

private fun Modifier.dashedFrame(on: Boolean) = drawWithContent {
    drawContent()
    if (on) dashedRect(0f, 0f, size.width, size.height)
}

private fun DrawScope.dashedRect(x: Float, y: Float, w: Float, h: Float) =
    drawRect(C.blue, Offset(x, y), Size(w, h), style = Stroke(2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))))

/** One network drawn as ladder: rail, a row per branch, contacts, the join and the output. */
@Composable
private fun LadderCanvas(net: Network, ni: Int, pou: Int, version: Int, frame: State<Frame>, sel: Sel?, onTap: (TapTarget) -> Unit) {
    val textMeasurer = rememberTextMeasurer(cacheSize = 64)
    val density = LocalDensity.current
    val g = remember(net, version, density) { geomOf(net, density) }
    val tap by rememberUpdatedState(onTap)
    Canvas(Modifier.size(with(density) { g.w.toDp() }, with(density) { g.h.toDp() }).testTag("ladder_$ni")
        .pointerInput(net, g) { detectTapGestures { p -> hitTest(net, g, p.x, p.y)?.let(tap) } }) {
        val f = frame.value
        val np = if (!f.plcRun) null else when (pou) { 1 -> f.powerSbr; 2 -> f.powerInt; else -> f.power }.getOrNull(ni)
        val syms = if (SimRuntime.showSymbols) SimRuntime.symbolMap() else emptyMap()
        fun name(op: Operand) = syms[op.text] ?: op.text
        val sw = 2.dp.toPx()
        val small = TextStyle(color = C.dark, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        fun col(on: Boolean) = if (on) C.wireOn else C.wire
        fun text(s: String, x: Float, y: Float, style: TextStyle = small) {
            val r = textMeasurer.measure(s, style); drawText(r, topLeft = Offset(x - r.size.width / 2f, y - r.size.height / 2f))
        }
        fun rowY(bi: Int) = bi * g.rowH + g.rowH / 2f
        val joinX = g.railW + g.maxC * g.cw
        drawLine(col(f.plcRun), Offset(g.railW / 2f, 0f), Offset(g.railW / 2f, g.h), 3.dp.toPx())
        net.branches.forEachIndexed { bi, b ->
            val y = rowY(bi); val sx = g.railW + b.startCol() * g.cw
            val cp = np?.branchPower?.getOrNull(bi)
            val startOn = if (b.parentBranch >= 0) np?.branchPower?.getOrNull(b.parentBranch)?.getOrNull(b.parentIndex) ?: false else f.plcRun
            if (b.parentBranch >= 0) drawLine(col(startOn), Offset(sx, rowY(b.parentBranch)), Offset(sx, y), sw)
            else drawLine(col(startOn), Offset(g.railW / 2f, y), Offset(sx, y), sw)
            b.contacts.forEachIndexed { ci, c ->
                val x0 = sx + ci * g.cw; val a = x0 + g.cw * 0.38f; val z = x0 + g.cw * 0.62f
                val inOn = if (ci == 0) startOn else cp?.getOrNull(ci - 1) ?: false
                val outOn = cp?.getOrNull(ci) ?: false
                drawLine(col(inOn), Offset(x0, y), Offset(a, y), sw)
                drawLine(col(outOn), Offset(z, y), Offset(x0 + g.cw, y), sw)
                val hh = g.rowH * 0.18f
                drawLine(C.dark, Offset(a, y - hh), Offset(a, y + hh), sw)
                drawLine(C.dark, Offset(z, y - hh), Offset(z, y + hh), sw)
                when (c.type) {
                    ContactType.NO -> {}
                    ContactType.NC -> drawLine(C.dark, Offset(a, y + hh), Offset(z, y - hh), sw)
                    else -> text(contactLabels.getValue(c.type), (a + z) / 2f, y)
                }
                text(name(c.op), x0 + g.cw / 2f, y - g.rowH * 0.34f)
                if (c.type in compares) text(c.cmpVal.toString(), x0 + g.cw / 2f, y + g.rowH * 0.34f)
                if (sel == Sel.ContactSel(ni, bi, ci)) dashedRect(x0 + 1f, bi * g.rowH + 1f, g.cw - 2f, g.rowH - 2f)
            }
            val ex = sx + b.contacts.size * g.cw
            drawLine(col(np?.branchOn?.getOrNull(bi) ?: false), Offset(ex, y), Offset(joinX, y), sw)
            if (sel == Sel.BranchSel(ni, bi)) dashedRect(g.railW, bi * g.rowH + 1f, joinX - g.railW, g.rowH - 2f)
        }
        val rung = np?.rung ?: false
        drawLine(col(rung), Offset(joinX, rowY(0)), Offset(joinX, rowY(net.branches.size - 1)), sw)
        // Output on the first row.
        val o = net.output; val y0 = rowY(0); val ox = joinX + 12.dp.toPx()
        drawLine(col(rung), Offset(joinX, y0), Offset(ox, y0), sw)
        if (!o.isBox()) {
            val mark = when (o.kind) { OutputKind.SET -> "(S)"; OutputKind.RESET -> "(R)"; else -> "( )" }
            text(mark, ox + 18.dp.toPx(), y0, small.copy(fontSize = 16.sp, color = if (rung) C.wireOn else C.dark, fontWeight = FontWeight.Bold))
            text(name(o.op), ox + 18.dp.toPx(), y0 - g.rowH * 0.34f)
        } else {
            val bw = g.outW - 24.dp.toPx(); val top = 3.dp.toPx(); val bh = g.rowH - 6.dp.toPx()
            drawRect(if (rung) C.wireOn else C.dark, Offset(ox, top), Size(bw, bh), style = Stroke(sw))
            val lines = when {
                o.isTimer() -> listOf("${o.kind.name} ${name(o.op)}", "PT ${o.pt}", "ET ${f.timerAcc.getOrElse(o.op.byte) { 0 }}")
                o.isCounter() -> listOf("${o.kind.name} ${name(o.op)}", "PV ${o.pt}", "CV ${f.counterCount.getOrElse(o.op.byte) { 0 }}")
                o.isCall() -> listOf("CALL", "SBR_0")
                else -> listOf(o.kind.name, "IN ${o.src}", "OUT ${name(o.op)}")
            }
            lines.forEachIndexed { i, s -> text(s, ox + bw / 2f, top + bh * (i + 0.5f) / lines.size) }
        }
        if (sel == Sel.OutputSel(ni)) dashedRect(joinX + 2f, 1f, g.outW - 4f, g.rowH - 2f)
    }
}

/** Operand picker: the areas that fit the element, byte and bit; what Operand.parse refuses is not taken. */
@Composable
private fun OperandDialog(req: OperandRequest, onDone: () -> Unit) {
    var area by remember { mutableStateOf(if (req.current.area in req.areas) req.current.area else req.areas.first()) }
    val byte = rememberTextFieldState(req.current.byte.toString())
    val bit = rememberTextFieldState(req.current.bit.toString())
    var err by remember { mutableStateOf<String?>(null) }
    val hasBit = area in bitAreas
    AlertDialog(onDismissRequest = onDone, title = { Text(req.title) },
        text = {
            Column {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    req.areas.forEach { a -> FilterChip(a == area, { area = a; err = null }, { Text(a.prefix) }) }
                }
                InputField(byte, if (hasBit) "字节" else "编号")
                if (hasBit) InputField(bit, "位")
                err?.let { Spacer(Modifier.height(4.dp)); Text(it, color = C.red, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val s = area.prefix + byte.text.trim() + (if (hasBit) "." + bit.text.trim() else "")
                val op = Operand.parse(s)
                if (op == null || op.area != area) err = "地址无效：$s" else { req.onPick(op); onDone() }
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("取消") } })
}

@Composable
fun NumberDialog(title: String, value: Int, onDismiss: () -> Unit, onOk: (Int) -> Unit) {
    val s = rememberTextFieldState(value.toString())
    var err by remember { mutableStateOf(false) }
    AlertDialog(onDismissRequest = onDismiss, title = { Text(title) },
        text = {
            Column {
                InputField(s, "")
                if (err) Text("请输入整数", color = C.red, fontSize = 12.sp)
            }
        },
        confirmButton = { TextButton(onClick = { s.text.toString().trim().toIntOrNull()?.let(onOk) ?: run { err = true } }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } })
}
