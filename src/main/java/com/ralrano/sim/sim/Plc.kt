/*
 * Holds simulator state, runs ladder networks against it and converts programs to and from JSON.
 * scanNetworks walks each network's branches in order, ANDing contacts left to right and ORing
 * branch ends into the rung. It records per-contact power into NetPower, then applies the output
 * box to the Plc arrays. Contacts keep their own previous input for edge detection, so the same
 * Contact objects carry state from scan to scan. Reading JSON drops contacts with bad operands and
 * falls back to defaults for other bad fields.
 */
package com.ralrano.sim.sim

import org.json.JSONArray
import org.json.JSONObject

/** 仿真状态。 */
class Plc {
    val inputs = Array(2) { BooleanArray(8) }
    val outputs = Array(2) { BooleanArray(8) }
    /**
     * Sixteen bytes of M bits match the 0..15 byte range Operand.parse allows, so get and write
     * index M without a bound check.
     */
    val mem = Array(16) { BooleanArray(8) }
    /**
     * 32 slots each, matching the 0..31 clamp Operand.parse applies to T and C.
     */
    val timers = Array(32) { TimerState() }
    val counters = Array(32) { CounterState() }
    /** 变量存储器（VW），索引 0..99 对应 VW0..VW99。 */
    val vmem = IntArray(100)
    /**
     * SM0.1 reads this flag; no method of Plc clears it, so it stays true until a caller sets it
     * false.
     */
    var firstScan = true

    /** 按操作数读取状态。 */
    fun get(op: Operand): Boolean = when (op.area) {
        Operand.Area.I -> op.byte < 2 && inputs[op.byte][op.bit]
        Operand.Area.Q -> op.byte < 2 && outputs[op.byte][op.bit]
        Operand.Area.M -> mem[op.byte][op.bit]
        // Any SM byte other than 0 reads false.
        Operand.Area.SM -> when (op.byte) {
            0 -> if (op.bit == 0) true else firstScan     // SM0.0=常ON, SM0.1=首扫
            else -> false
        }
        Operand.Area.T -> timers[op.byte].done
        // VW has no bit value; word contacts read it through readWord instead.
        Operand.Area.VW -> false
        Operand.Area.C -> counters[op.byte].done
    }
    /**
     * Inputs, SM and VW are never writable; Q is writable only in its first two bytes.
     */
    fun isWritable(op: Operand) = when (op.area) { Operand.Area.Q -> op.byte < 2; Operand.Area.M, Operand.Area.T, Operand.Area.C -> true; else -> false }

    /**
     * A timer reset clears acc and done; a down counter reloads its preset (done if the preset is
     * at most 0), an up counter returns to 0, and prev is cleared so the next true rung counts as
     * a rising edge. Other areas just write false.
     */
    fun resetElem(op: Operand) { when (op.area) {
        Operand.Area.T -> { timers[op.byte].acc = 0; timers[op.byte].done = false }
        Operand.Area.C -> { val c = counters[op.byte]; if (c.isDown) { c.count = c.pv; c.done = c.count <= 0 } else { c.count = 0; c.done = false }; c.prev = false }
        else -> write(op, false)
    } }

    fun write(op: Operand, v: Boolean) { when (op.area) {
        Operand.Area.M -> mem[op.byte][op.bit] = v
        Operand.Area.Q -> if (op.byte < 2) outputs[op.byte][op.bit] = v
        // Writing a timer bit sets only its done flag and leaves acc unchanged.
        Operand.Area.T -> timers[op.byte].done = v
        else -> {}
    } }
    /**
     * Clears every output and all timer state, but leaves M bits, counters and VW untouched.
     */
    fun stopOutputs() { outputs.forEach { it.fill(false) }; timers.forEach { it.acc = 0; it.done = false } }
}

/** 执行一组网络 — 供主扫描和 SBR 子程序扫描共用。
 *  power: 与 networks 同步索引的逐网络 NetPower 记录(本函数会覆盖填充)。 */
/** @param onCall  遇 CALL 时的回调 */
fun scanNetworks(networks: List<Network>, plc: Plc, dtMs: Int, power: MutableList<NetPower>, onCall: (() -> Unit)? = null) {
    // power grows on demand so it stays index-aligned with networks; existing NetPower objects are
    // reused.
    networks.forEachIndexed { ni, net ->
        if (ni >= power.size) power.add(NetPower())
        val np = power[ni]
        // 逐支路求值并记录每个触点前能量
        val bPow = ArrayList<BooleanArray>(net.branches.size)
        val bOn = BooleanArray(net.branches.size)
        var rung = false
        net.branches.forEachIndexed { bi, b ->
            val cp = BooleanArray(b.contacts.size)
            // A root branch starts from the rail; a child starts from the power after contact
            // parentIndex of its parent, e.g. parentBranch 0, parentIndex 1 takes the value after
            // branch 0's second contact.
            var v = if (b.parentBranch >= 0) bPow.getOrNull(b.parentBranch)?.getOrNull(b.parentIndex) ?: false else true
            b.contacts.forEachIndexed { ci, c ->
                val rawIn = readBit(plc, c.op)
                val keepOn = when (c.type) {
                    ContactType.NO    -> rawIn
                    ContactType.NC    -> !rawIn
                    // Edge contacts compare with this contact's raw input from its previous scan,
                    // so PEDGE is true for one scan after the bit goes from 0 to 1.
                    ContactType.PEDGE -> !c.prevIn && rawIn
                    ContactType.NEDGE -> c.prevIn && !rawIn
                    // Comparison contacts read a word; a non-VW operand reads 0, so EQ on I0.0
                    // with cmpVal 0 is always true.
                    ContactType.EQ    -> readWord(plc, c.op) == c.cmpVal
                    ContactType.NE    -> readWord(plc, c.op) != c.cmpVal
                    ContactType.GT    -> readWord(plc, c.op) >  c.cmpVal
                    ContactType.LT    -> readWord(plc, c.op) <  c.cmpVal
                    ContactType.GE    -> readWord(plc, c.op) >= c.cmpVal
                    ContactType.LE    -> readWord(plc, c.op) <= c.cmpVal
                }
                v = v && keepOn
                cp[ci] = v
                c.prevIn = rawIn
            }
            bOn[bi] = v
            // All branches, child branches included, OR into the rung.
            rung = rung || v
            bPow.add(cp)
        }
        np.branchPower = bPow
        np.branchOn = bOn
        np.rung = rung

        val out = net.output
        when (out.kind) {
            // COIL follows the rung every scan, while SET only ever writes true and RESET acts
            // only when powered.
            OutputKind.COIL -> writeBit(plc, out.op, rung)
            OutputKind.SET -> if (rung) writeBit(plc, out.op, true)
            OutputKind.RESET -> if (rung) plc.resetElem(out.op)
            // Each powered scan adds dtMs and caps at pt, e.g. pt 3000 with dtMs 100 sets done on
            // the 30th powered scan in a row; losing power clears acc and done.
            OutputKind.TON -> {
                val s = plc.timers[out.op.byte]
                if (rung) {
                    s.acc += dtMs; if (s.acc >= out.pt) { s.acc = out.pt; s.done = true }
                } else { s.acc = 0; s.done = false }
            }
            // Power sets done at once and clears acc; after power drops, done stays true until acc
            // reaches pt.
            OutputKind.TOF -> {
                val s = plc.timers[out.op.byte]
                if (rung) { s.acc = 0; s.done = true } // 输出立即为真
                else { s.acc += dtMs; if (s.acc >= out.pt) { s.acc = out.pt; s.done = false } }
            }
            // Unpowered scans keep acc, so only a RESET on the same timer clears it.
            OutputKind.TONR -> { // 保持型: 得电累计,断电停(不清零)
                val s = plc.timers[out.op.byte]
                if (rung) { s.acc += dtMs; if (s.acc >= out.pt) { s.acc = out.pt; s.done = true } }
            }
            OutputKind.CTU, OutputKind.CTD -> {
                val c = plc.counters[out.op.byte]
                // pv and direction come from the box every scan, so a later RESET reloads a down
                // counter from the preset last seen here.
                c.pv = out.pt; c.isDown = (out.kind == OutputKind.CTD)
                // Counts only on a false-to-true change of the rung, tracked in prev; the count
                // saturates at plus or minus 32767.
                if (rung && !c.prev) { // 上升沿
                    if (c.isDown) c.count = (c.count - 1).coerceAtLeast(-32767)
                    else c.count = (c.count + 1).coerceAtMost(32767)
                }
                c.prev = rung
                // done is recomputed every scan, e.g. a CTU with pv 3 is done after the third
                // rising edge.
                c.done = if (c.isDown) c.count <= 0 else c.count >= c.pv
            }
            // The callback runs synchronously, so subroutine networks execute before the next main
            // network is evaluated.
            OutputKind.CALL -> if (rung) onCall?.invoke() // 条件调用子程序
            // Data boxes use src as the operand value and clamp the VW index into 0..99.
            OutputKind.MOV_W -> if (rung) plc.vmem[out.op.byte.coerceIn(0,99)] = out.src
            // Results are clamped to the 16-bit signed range: VW at 32000 plus src 1000 stays at
            // 32767.
            OutputKind.ADD_W -> if (rung) { val i=out.op.byte.coerceIn(0,99); plc.vmem[i]=(plc.vmem[i]+out.src).coerceIn(-32768,32767) }
            OutputKind.SUB_W -> if (rung) { val i=out.op.byte.coerceIn(0,99); plc.vmem[i]=(plc.vmem[i]-out.src).coerceIn(-32768,32767) }
            OutputKind.MUL_W -> if (rung) { val i=out.op.byte.coerceIn(0,99); plc.vmem[i]=(plc.vmem[i]*out.src).coerceIn(-32768,32767) }
            // A zero divisor skips the step and leaves the word unchanged; integer division
            // truncates toward zero, e.g. -7 / 2 gives -3.
            OutputKind.DIV_W -> if (rung && out.src != 0) { val i=out.op.byte.coerceIn(0,99); plc.vmem[i]=plc.vmem[i]/out.src }
        }
    }
    // Trims surplus records left from a longer network list, so power matches networks one to one.
    while (power.size > networks.size) power.removeAt(power.size - 1)
}

/**
 * readBit and writeBit only forward to Plc, so contacts and coils share its bounds and area rules.
 */
private fun readBit(plc: Plc, op: Operand) = plc.get(op)

private fun readWord(plc: Plc, op: Operand): Int = when (op.area) {
    // Only VW words have a numeric value; an index outside vmem reads 0.
    Operand.Area.VW -> plc.vmem.getOrElse(op.byte) { 0 }
    else -> 0
}

private fun writeBit(plc: Plc, op: Operand, v: Boolean) = plc.write(op, v)

/** 单次扫描:处理主程序全部网络 */
fun scan(program: LadProgram, plc: Plc, dtMs: Int, power: MutableList<NetPower>, onCall: (() -> Unit)? = null) =
    scanNetworks(program.main, plc, dtMs, power, onCall)

// 触点类型 <-> 序列化编号
private fun contactTypeIdx(t: ContactType): Int = when (t) {
    // Codes are fixed numbers rather than enum ordinals; LE falls through the else to 9.
    ContactType.NO    -> 0
    ContactType.NC    -> 1
    ContactType.PEDGE -> 2
    ContactType.NEDGE -> 3
    ContactType.EQ    -> 4
    ContactType.NE    -> 5
    ContactType.GT    -> 6
    ContactType.LT    -> 7
    ContactType.GE    -> 8
    else              -> 9
}

/**
 * Inverse of contactTypeIdx; any unknown code decodes to NO.
 */
private fun contactTypeFrom(i: Int): ContactType = when (i) {
    1 -> ContactType.NC
    2 -> ContactType.PEDGE
    3 -> ContactType.NEDGE
    4 -> ContactType.EQ
    5 -> ContactType.NE
    6 -> ContactType.GT
    7 -> ContactType.LT
    8 -> ContactType.GE
    9 -> ContactType.LE
    else -> ContactType.NO
}

/**
 * Operands are stored as their text form and output kinds by ordinal, so reordering OutputKind
 * would change the meaning of saved programs.
 */
private fun networksToJson(nets: List<Network>): JSONArray {
    val arr = JSONArray()
    for (net in nets) {
        val jn = JSONObject()
        jn.put("t", net.title)
        jn.put("c", net.comment)
        val jb = JSONArray()
        for (b in net.branches) {
            val jcs = JSONArray()
            for (c in b.contacts) {
                jcs.put(JSONObject().put("t", contactTypeIdx(c.type)).put("op", c.op.text).put("cv", c.cmpVal))
            }
            // Parent links are saved as indices into the same network's branch list.
            jb.put(JSONObject().put("p", b.parentBranch).put("pi", b.parentIndex).put("cs", jcs))
        }
        jn.put("b", jb)
        // src is written explicitly because it is not a constructor property of OutputElem.
        jn.put("o", JSONObject().put("k", net.output.kind.ordinal).put("op", net.output.op.text)
            .put("pt", net.output.pt).put("src", net.output.src))
        arr.put(jn)
    }
    return arr
}

private fun networksFromJson(arr: JSONArray): MutableList<Network> {
    val list = mutableListOf<Network>()
    for (i in 0 until arr.length()) {
        val jn = arr.getJSONObject(i)
        val branches = mutableListOf<Branch>()
        val jb = jn.getJSONArray("b")
        for (bi in 0 until jb.length()) {
            val jbr = jb.getJSONObject(bi)
            // 触点数组键名 "cs",兼容 "jcs"
            val jcs = jbr.optJSONArray("cs") ?: jbr.optJSONArray("jcs") ?: continue
            val contacts = mutableListOf<Contact>()
            for (ci in 0 until jcs.length()) {
                val jc = jcs.getJSONObject(ci)
                // A contact whose operand fails Operand.parse is dropped, e.g. "I0.9" because its
                // bit exceeds 7.
                val op = Operand.parse(jc.getString("op")) ?: continue
                val c = Contact(contactTypeFrom(jc.getInt("t")), op)
                c.cmpVal = jc.optInt("cv", 0)
                contacts.add(c)
            }
            // A branch left with no valid contacts is not added.
            if (contacts.isNotEmpty()) {
                val b = Branch(contacts)
                // Missing parent fields default to a root branch.
                b.parentBranch = jbr.optInt("p", -1)
                b.parentIndex = jbr.optInt("pi", 0)
                branches.add(b)
            }
        }
        // 无有效支路时补一个默认常开触点 I0.0
        if (branches.isEmpty()) {
            branches.add(Branch(mutableListOf(Contact(ContactType.NO, Operand(Operand.Area.I, 0)))))
        }
        val jo = jn.getJSONObject("o")
        val k = jo.getInt("k")
        // An ordinal outside OutputKind falls back to COIL.
        val kind = OutputKind.entries.getOrElse(k) { OutputKind.COIL }
        // An unparsable operand becomes Q0.0, which OutputElem's init then retargets for timer,
        // counter and data kinds.
        val op = Operand.parse(jo.getString("op")) ?: Operand(Operand.Area.Q, 0)
        val out = OutputElem(kind, op)
        // pt and src are set after construction because src is not a constructor parameter; a
        // missing pt defaults to 3000.
        out.pt = jo.optInt("pt", 3000)
        out.src = jo.optInt("src", 0)
        list.add(Network(jn.optString("t", ""), jn.optString("c", ""), branches, out))
    }
    return list
}

/** 序列化整个程序: pous 中 t=0 主程序, 1 子程序, 2 中断程序 */
fun programToJson(program: LadProgram): String {
    val pous = JSONArray()
    // Each program unit is written with its type code t and its networks under ns.
    for ((nets, t) in listOf(program.main to 0, program.sbr to 1, program.int to 2)) {
        pous.put(JSONObject().put("t", t).put("ns", networksToJson(nets)))
    }
    // ver 2 marks this layout, but programFromJson chooses the format by the presence of pous, not
    // by ver.
    return JSONObject().put("ver", 2).put("pous", pous).toString()
}

/** 解析失败返回 null; 无 "pous" 时按旧格式 "networks" 读取主程序 */
fun programFromJson(s: String): LadProgram? = try {
    // Malformed JSON or a missing required key makes the whole load return null.
    val root = JSONObject(s)
    val pous = root.optJSONArray("pous")
    if (pous != null) {
        var main: MutableList<Network>? = null
        var sbr: MutableList<Network> = mutableListOf()
        var intr: MutableList<Network> = mutableListOf()
        for (i in 0 until pous.length()) {
            val p = pous.getJSONObject(i)
            val nets = networksFromJson(p.getJSONArray("ns"))
            // A unit without t falls back to its array position; any code other than 1 or 2 counts
            // as main, and a later main unit replaces an earlier one.
            when (p.optInt("t", i)) {
                1 -> sbr = nets
                2 -> intr = nets
                else -> main = nets
            }
        }
        // With no main unit the program gets an empty main list.
        LadProgram(main ?: mutableListOf(), sbr, intr)
    } else {
        // The older layout holds only main networks, under networks.
        LadProgram(networksFromJson(root.getJSONArray("networks")))
    }
} catch (e: Exception) {
    null
}

/**
 * Wraps one network in the same ns layout, so networkFromJson reads it back.
 */
fun networkToJson(net: Network): String =
    JSONObject().put("ver", 2).put("ns", networksToJson(listOf(net))).toString()

fun networkFromJson(s: String): Network? = try {
    // Only the first network of ns is returned; an empty array gives null.
    networksFromJson(JSONObject(s).getJSONArray("ns")).firstOrNull()
} catch (e: Exception) {
    null
}

/** 示例程序: 电机正反转 + 运行指示 */
fun exampleProgram(): LadProgram {
    // Bit defaults to 0, so I0.0, Q0.0 and I1.0 are written without it.
    val i00 = Operand(Operand.Area.I, 0)
    val i01 = Operand(Operand.Area.I, 0, 1)
    val i02 = Operand(Operand.Area.I, 0, 2)
    val q00 = Operand(Operand.Area.Q, 0)
    val q01 = Operand(Operand.Area.Q, 0, 1)
    val q02 = Operand(Operand.Area.Q, 0, 2)
    val i10 = Operand(Operand.Area.I, 1)
    fun no(op: Operand) = Contact(ContactType.NO, op)
    fun nc(op: Operand) = Contact(ContactType.NC, op)
    // Each direction latches through its own output and is blocked by the stop input and by the
    // opposite output's normally closed contact.
    return LadProgram(
        mutableListOf(
            Network(
                "正转控制",
                "SB1(I0.0) 启动并自锁，串入停止(I0.2常闭)、反转互锁(Q0.1常闭) → Q0.0 → 变频器DI1",
                mutableListOf(
                    Branch(mutableListOf(no(i00), nc(i02), nc(q01))),
                    Branch(mutableListOf(no(q00), nc(i02), nc(q01)))
                ),
                OutputElem(OutputKind.COIL, q00)
            ),
            Network(
                "反转控制",
                "SB2(I0.1) 启动并自锁，串入停止(I0.2常闭)、正转互锁(Q0.0常闭) → Q0.1 → 变频器DI2",
                mutableListOf(
                    Branch(mutableListOf(no(i01), nc(i02), nc(q00))),
                    Branch(mutableListOf(no(q01), nc(i02), nc(q00)))
                ),
                OutputElem(OutputKind.COIL, q01)
            ),
            Network(
                "运行指示",
                "变频器RO1运行信号(I1.0) → Q0.2 指示灯",
                mutableListOf(Branch(mutableListOf(no(i10)))),
                OutputElem(OutputKind.COIL, q02)
            )
        ),
        ArrayList(),
        ArrayList()
    )
}
