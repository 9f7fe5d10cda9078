/*
 * Runs one shared simulation made of a PLC, a ladder program and a drive model, and keeps the
 * symbol table, chart rows and V initial values beside it. start() launches a coroutine loop that
 * measures the real time since the previous step and calls tick under lock. tick feeds the buttons
 * and drive relays into the inputs, scans the program, drives the drive from Q0.0/Q0.1 and records
 * animation and ramp data. The loop then publishes a copied Frame to frames. Program edits go
 * through mutate, undo, redo, restoreProgram or importProject, and each one bumps programVersion
 * and saves. Nothing is persisted until init has set prefs.
 */
package com.ralrano.sim.sim

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 运行时状态：协程驱动的 PLC 扫描与变频器仿真，共享数据经 [lock] 保护。
 */
object SimRuntime {

    /**
     * Set once by init. saveNow and persistAux return silently while it is unset, so edits made
     * before init are kept only in memory.
     */
    lateinit var prefs: SharedPreferences
        private set

    // ── 设备与程序 ──────────────────────────────────────────────────────────
    val plc = Plc()
    /**
     * Undo, redo, restore, import and the mutate blocks replace this whole object rather than
     * editing it. Read it under lock.
     */
    var program = LadProgram(mutableListOf())
        private set
    val vfd = Vfd()

    /** 符号表（"I0.0"→"SB1"）+ 趋势监视地址 + V 初值。自持久化。 */
    val symbols = mutableListOf<Triple<String,String,String>>()
    val chartRows = mutableListOf<String>()
    /**
     * Keys outside 0..99 are kept and saved, but setPlcRun skips them.
     */
    val vInit = mutableMapOf<Int,Int>()          // 停→运行时载入的 VW 初值
    /**
     * Bumped on every program change and carried in each Frame, so observers can tell that the
     * program was edited.
     */
    private var programVersion = 0
    /**
     * Holds whole-program JSON snapshots. mutate caps it at 50 entries.
     */
    private val undoStack = ArrayDeque<String>()
    private val redoStack = ArrayDeque<String>()
    /**
     * Volatile so that getPlcRun can read it without the lock.
     */
    @Volatile private var running = false

    /** 三个虚拟按钮状态（idx 0..2），按下=true。 */
    val buttons = BooleanArray(3)

    val lock = ReentrantLock()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var tickerJob: Job? = null
    private var scanCount = 0L
    private var lastScanMs = 0f

    /**
     * A second call returns at once. Missing or unparsable data falls back to defaults.
     */
    fun init(context: Context) {
        if (::prefs.isInitialized) return
        prefs = context.getSharedPreferences("plc200_sim", Context.MODE_PRIVATE)
        // Falls back to the example program when nothing is stored or programFromJson returns
        // null.
        program = prefs.getString("program", null)?.let { programFromJson(it) } ?: exampleProgram()
        vfd.fromJson(prefs.getString("vfd", null))
        intMs = prefs.getInt("intMs", 0)
        showSymbols = prefs.getBoolean("showSymbols", false)
        // One try covers all three stores. A bad symbol entry stops loading there, so the chart
        // rows and V initial values are also skipped, and the entries read before the error stay.
        try {
            val sa = org.json.JSONArray(prefs.getString("symbols", null) ?: "[]")
            for (i in 0 until sa.length()) sa.getJSONObject(i)
                .let { symbols.add(Triple(it.getString("a"), it.getString("s"), it.optString("c", ""))) }
            val ca = org.json.JSONArray(prefs.getString("chart", null) ?: "[]")
            for (i in 0 until ca.length()) chartRows.add(ca.getString(i))
            val vo = org.json.JSONObject(prefs.getString("vinit", null) ?: "{}")
            val k = vo.keys(); while (k.hasNext()) { val key = k.next(); vInit[key.toInt()] = vo.getInt(key) }
        } catch (_: Exception) {}
        // Defaults are used only when the list is empty and are written to storage only at the
        // next persistAux.
        if (symbols.isEmpty()) { symbols.add(Triple("I0.0","SB1","正转启动按钮")); symbols.add(Triple("I0.1","SB2","反转启动按钮")); symbols.add(Triple("I0.2","SB3","停止按钮")); symbols.add(Triple("Q0.0","FWD_CMD","启停→DI1")); symbols.add(Triple("Q0.1","REV_CMD","方向→DI2")); symbols.add(Triple("Q0.2","HL_RUN","运行指示灯")) }
        if (chartRows.isEmpty()) chartRows.addAll(listOf("I0.0","I0.1","I0.2","Q0.0","Q0.1","Q0.2"))
    }

    fun getPlcRun() = running

    fun setPlcRun(run: Boolean) {
        lock.withLock {
            running = run
            if (run) {
                // 进入运行：清零 V 寄存器后写入 V 初值
                plc.vmem.fill(0)
                // Entries are skipped unless their address is in 0..99. Values set with setVw
                // during an earlier run are wiped by the fill above.
                for ((a, v) in vInit) if (a in 0..99) plc.vmem[a] = v
                // Restarts the INT period count from this run start.
                intAcc = 0
            } else {
                // 停止：输出全断，扫描计数清零，下次运行重新首次扫描
                plc.stopOutputs()
                scanCount = 0
                // Makes the next run start with a first scan again.
                plc.firstScan = true
            }
        }
    }

    const val TICK_MS = 50L   // 50ms 仿真步长

    /**
     * The order matters: inputs are copied first, then the scan runs, then the drive steps on the
     * fresh Q0.0/Q0.1, then the ramp is recorded.
     */
    internal fun tick(dtMs: Int) {
        lock.withLock {
            plc.inputs[0][0] = buttons[0]
            plc.inputs[0][1] = buttons[1]
            plc.inputs[0][2] = buttons[2]
            // These use the drive state from the previous tick, because vfd.tick runs later in
            // this same step.
            plc.inputs[1][0] = vfd.roRun()
            plc.inputs[1][1] = vfd.roReady()

            if (running) {
                // The lambda scans the SBR networks into a fresh list and replaces sbrPowerCache.
                // scan decides when it is invoked.
                scan(program, plc, dtMs, powerCache) {
                    val pc = mutableListOf<NetPower>()
                    scanNetworks(program.sbr, plc, dtMs, pc)
                    sbrPowerCache.clear(); sbrPowerCache.addAll(pc)
                }
                plc.firstScan = false
                scanCount++
                // 中断：按 intMs 周期执行 INT 块
                if (intMs in 10..1000) {
                    intAcc += dtMs
                    if (intAcc >= intMs) {
                        intAcc = 0
                        val pc = mutableListOf<NetPower>()
                        scanNetworks(program.int, plc, dtMs, pc)
                        intPowerCache.clear(); intPowerCache.addAll(pc)
                    }
                }
            } else {
                // Outputs are forced off on every tick while stopped.
                plc.stopOutputs()
            }

            val dtSec = dtMs / 1000f
            vfd.tick(dtSec, plc.outputs[0][0], plc.outputs[0][1])

            // 电机旋转动画：角度随输出频率与方向积分
            val rt = (vfd.outFreq / 50f).coerceIn(0f, 2f) * 1.2f
            if (vfd.outFreq > 0.05f) {
                motorAngle += rt * 360f * dtSec * (if (vfd.dirRev) -1f else 1f)
                // Subtracting 360000, a multiple of 360, keeps the number bounded without changing
                // the angle shown.
                if (motorAngle > 360000f) motorAngle -= 360000f
                if (motorAngle < -360000f) motorAngle += 360000f
            }
            // 环形缓冲：记录输出频率与目标频率
            rampPos = (rampPos + 1) % rampOut.size
            rampOut[rampPos] = vfd.outFreq
            // The target is 0 while the drive is not running. Otherwise it is the given reference
            // clamped to the min..max range.
            rampTarget[rampPos] = if (vfd.running) vfd.givenRef.coerceIn(vfd.minFreq, vfd.maxFreq) else 0f
        }
    }

    @Volatile var currentPou: Int = 0     // 0=主程序，1=SBR，2=INT
    @Volatile var intMs: Int = 0          // 仅 10..1000 时触发 INT
    private var intAcc = 0
    /**
     * Returns the live list, not a copy, so callers should hold lock while editing it.
     */
    fun curList(): MutableList<Network> = when (currentPou) {
        1 -> program.sbr; 2 -> program.int; else -> program.main
    }

    val frames = MutableStateFlow(Frame())
    private val rampOut = FloatArray(150); private val rampTarget = FloatArray(150); private var rampPos = 0
    private val powerCache = mutableListOf<NetPower>()
    private val sbrPowerCache = mutableListOf<NetPower>()
    private val intPowerCache = mutableListOf<NetPower>()

    /**
     * Does nothing while a ticker job is still active.
     */
    fun start() {
        if (tickerJob?.isActive == true) return
        tickerJob = scope.launch {
            var t0 = System.nanoTime()
            while (isActive) {
                // 按两次 tick 之间的实际间隔推进仿真，步长限制在 5..200ms
                val t1 = System.nanoTime()
                // On the first pass t0 equals t1, so dt is 0 and is raised to 5. After a 3 s
                // stall, dt is capped at 200, so the simulation does not jump ahead.
                val dt = ((t1 - t0) / 1_000_000L).toInt().coerceIn(5, 200)
                tick(dt)
                val costMs = (System.nanoTime() - t1) / 1e6f
                t0 = t1
                // Published outside the lock. Each step therefore lasts about TICK_MS plus the
                // tick cost.
                frames.value = snapshot(costMs)
                delay(TICK_MS)
            }
        }
    }

    /**
     * Arrays are copied so that the Frame does not alias live PLC state. tp holds only the presets
     * of TON outputs on T operands, indexed by operand byte.
     */
    internal fun snapshot(costMs: Float): Frame {
        val tp = IntArray(32)
        lock.withLock {
            program.networks.forEach { r ->
                val o = r.output
                if (o.kind == OutputKind.TON && o.op.area == Operand.Area.T) tp[o.op.byte] = o.pt
            }
        }
        val rungPower = lock.withLock {
            lastScanMs = costMs
            // New NetPower objects are made so that later clearing of powerCache does not empty
            // this frame's list.
            powerCache.map { NetPower().apply { branchPower = it.branchPower; branchOn = it.branchOn; rung = it.rung } }
        }
        return Frame(
            frames.value.seq + 1,
            running,
            scanCount,
            lastScanMs,
            plc.inputs.map { it.copyOf() }.toTypedArray(),
            plc.outputs.map { it.copyOf() }.toTypedArray(),
            plc.mem.map { it.copyOf() }.toTypedArray(),
            plc.vmem.copyOf(),
            IntArray(32) { plc.timers[it].acc },
            tp,
            BooleanArray(32) { plc.timers[it].done },
            IntArray(32) { plc.counters[it].count },
            BooleanArray(32) { plc.counters[it].done },
            rungPower,
            sbrPowerCache.map { NetPower().apply { branchPower = it.branchPower; branchOn = it.branchOn; rung = it.rung } },
            intPowerCache.map { NetPower().apply { branchPower = it.branchPower; branchOn = it.branchOn; rung = it.rung } },
            currentPou,
            intMs,
            programVersion,
            lock.withLock { program.networks.size },
            plc.outputs[0][0],
            plc.outputs[0][1],
            vfd.refFreq,
            vfd.outFreq,
            vfd.current,
            vfd.running,
            vfd.dirRev,
            vfd.locMode,
            vfd.rpm,
            motorAngle,
            reorder(rampOut, rampPos),
            reorder(rampTarget, rampPos),
        )
    }
    private var motorAngle = 0f

    /**
     * Rotates the ring so the oldest sample comes first. For size 150 and pos 10, index 0 reads
     * src[11] and index 149 reads src[10].
     */
    private fun reorder(src: FloatArray, pos: Int) =
        FloatArray(src.size).also { for (i in src.indices) it[i] = src[(pos + 1 + i) % src.size] }

    /**
     * Out-of-range indexes are ignored. The value reaches I0.0–I0.2 on the next tick.
     */
    fun setButton(idx: Int, pressed: Boolean) { if (idx in 0..2) buttons[idx] = pressed }

    /**
     * When an address appears twice, the later symbol wins.
     */
    fun symbolMap(): Map<String,String> =
        symbols.associate { it.first to it.second }

    fun addSymbol(addr: String, sym: String, comment: String) {
        lock.withLock { symbols.add(Triple(addr, sym, comment)); persistAux() }
    }

    fun updateSymbol(idx: Int, addr: String, sym: String, comment: String) {
        lock.withLock { if (idx in symbols.indices) symbols[idx] = Triple(addr, sym, comment); persistAux() }
    }

    fun removeSymbol(idx: Int) { lock.withLock { if (idx in symbols.indices) symbols.removeAt(idx); persistAux() } }

    fun addChartRow(addr: String) {
        // Blank entries and entries past 24 rows are ignored, but the data is saved anyway.
        lock.withLock { if (addr.isNotBlank() && chartRows.size < 24) chartRows.add(addr.trim()); persistAux() }
    }

    fun removeChartRow(idx: Int) { lock.withLock { if (idx in chartRows.indices) chartRows.removeAt(idx); persistAux() } }

    /**
     * Changes only the live value, clamped to 16-bit signed, and does not save it. The next run
     * start overwrites it.
     */
    fun setVw(idx: Int, value: Int) {
        lock.withLock { if (idx in 0..99) plc.vmem[idx] = value.coerceIn(-32768, 32767) }
    }

    fun setVInit(idx: Int, value: Int) {
        lock.withLock {
            // Also writes the live register, so the new initial value shows at once.
            if (idx in 0..99) { vInit[idx] = value.coerceIn(-32768, 32767); plc.vmem[idx] = value.coerceIn(-32768, 32767) }
            persistAux()
        }
    }

    /**
     * Only Q and M bits can be written. Other areas, and addresses that Operand.parse rejects,
     * return false.
     */
    fun writeBit(addr: String, value: Boolean): Boolean {
        val op = Operand.parse(addr) ?: return false
        var ok = false
        lock.withLock { when (op.area) { Operand.Area.Q, Operand.Area.M -> { plc.write(op, value); ok = true }; else -> {} } }
        return ok
    }

    /**
     * Callers in this object hold lock. apply writes asynchronously.
     */
    private fun persistAux() {
        if (!::prefs.isInitialized) return
        val sa = org.json.JSONArray()
        symbols.forEach { (a, s, c) -> sa.put(org.json.JSONObject().apply { put("a", a); put("s", s); put("c", c) }) }
        val ca = org.json.JSONArray(); chartRows.forEach { ca.put(it) }
        val vo = org.json.JSONObject(); vInit.forEach { (k, v) -> vo.put(k.toString(), v) }
        prefs.edit().putString("symbols", sa.toString()).putString("chart", ca.toString()).putString("vinit", vo.toString()).putInt("intMs", intMs).putBoolean("showSymbols", showSymbols).apply()
    }

    @Volatile var showSymbols: Boolean = false

    fun updateIntMs(ms: Int) { lock.withLock { intMs = ms.coerceIn(0, 1000); persistAux() } }
    fun updateShowSymbols(v: Boolean) { lock.withLock { showSymbols = v; persistAux() } }

    private var netClipboard: String? = null
    fun getNetClipboard() = netClipboard
    /**
     * Stored as JSON, so later edits to the network do not change the clipboard.
     */
    fun copyNetwork(idx: Int) {
        lock.withLock {
            val list = curList()
            if (idx in list.indices) netClipboard = networkToJson(list[idx])
        }
    }
    /**
     * Appends to the current POU outside mutate, so it leaves no undo entry. Returns null when the
     * clipboard is empty or does not parse.
     */
    fun pasteNetwork(): Int? {
        var newIdx: Int? = null
        lock.withLock {
            val json = netClipboard ?: return null
            val net = networkFromJson(json) ?: return null
            val list = curList()
            list.add(net)
            programVersion++
            saveNow()
            newIdx = list.size - 1
        }
        return newIdx
    }

    /**
     * The snapshot is taken before block runs and redo is cleared. If block throws, that snapshot
     * stays and the version is not bumped.
     */
    fun <T> mutate(block: () -> T): T = lock.withLock {
        undoStack.addLast(programToJson(program))
        // When full, the oldest snapshot is dropped.
        if (undoStack.size > 50) undoStack.removeFirst()
        redoStack.clear()
        val r = block()
        programVersion++
        saveNow()
        r
    }

    fun undo(): Boolean = lock.withLock {
        // The current program goes onto redo. If the snapshot fails to parse, the program is kept,
        // but the step still counts.
        val prev = undoStack.removeLastOrNull() ?: return false
        redoStack.addLast(programToJson(program))
        program = programFromJson(prev) ?: program
        programVersion++
        saveNow()
        true
    }

    fun redo(): Boolean = lock.withLock {
        val next = redoStack.removeLastOrNull() ?: return false
        undoStack.addLast(programToJson(program))
        program = programFromJson(next) ?: program
        programVersion++
        saveNow()
        true
    }

    /**
     * Goes through mutate, so it can be undone.
     */
    fun loadExample() = mutate { program = exampleProgram() }
    /**
     * Leaves one default network, not an empty program.
     */
    fun clearProgram() = mutate { program = LadProgram(mutableListOf(defaultNetwork())) }

    /**
     * One branch with a normally open I0.0 contact driving coil Q0.0.
     */
    fun defaultNetwork() = Network("新网络", "",
        mutableListOf(Branch(mutableListOf(Contact(ContactType.NO, Operand(Operand.Area.I, 0))))),
        OutputElem(OutputKind.COIL, Operand(Operand.Area.Q, 0)))

    /** 写入程序与变频器参数（异步 apply），并保存辅助数据。 */
    fun saveNow() {
        if (!::prefs.isInitialized) return
        prefs.edit()
            .putString("program", programToJson(program))
            .putString("vfd", vfd.toJson())
            .apply()
        persistAux()
    }

    /**
     * Bypasses the undo stack. Always returns true.
     */
    fun restoreProgram(p: LadProgram): Boolean {
        lock.withLock {
            program = p
            programVersion++
            saveNow()
        }
        return true
    }

    /**
     * The "app" marker written here is what importProject checks.
     */
    fun exportProjectJson(): String = lock.withLock {
        val vo = org.json.JSONObject(); vInit.forEach { (k, v) -> vo.put(k.toString(), v) }
        org.json.JSONObject()
            .put("app", "PLC200Sim")
            .put("ver", 1)
            .put("program", org.json.JSONObject(programToJson(program)))
            .put("vfd", org.json.JSONObject(vfd.toJson()))
            .put("vinit", vo)
            .put("intMs", intMs)
            .toString()
    }

    /**
     * Returns null for invalid JSON, a wrong app marker, a missing program or vfd object, a
     * non-numeric vinit key, or a program that programFromJson rejects. A missing intMs becomes 0,
     * and a missing vinit clears the initial values.
     */
    fun importProject(json: String): String? = try {
        val o = org.json.JSONObject(json)
        if (o.optString("app") != "PLC200Sim") null
        else {
            // 先解析程序，成功后再替换运行时状态
            val progJson = o.getJSONObject("program").toString()
            // The whole file is parsed before the lock is taken. A file that does not parse
            // leaves the current state unchanged.
            val parsed = programFromJson(progJson) ?: return null
            // Read before the lock is taken, so a missing vfd object ends the import before
            // anything changes.
            val vfdJson = o.getJSONObject("vfd").toString()
            val vi = mutableMapOf<Int, Int>()
            o.optJSONObject("vinit")?.let { vo ->
                val keys = vo.keys()
                while (keys.hasNext()) { val k = keys.next(); vi[k.toInt()] = vo.getInt(k) }
            }
            lock.withLock {
                program = parsed
                vfd.fromJson(vfdJson)
                intMs = o.optInt("intMs", 0)
                vInit.clear()
                vInit.putAll(vi)
                programVersion++
                saveNow()
            }
            "已导入：${parsed.main.size} 个主程序网络段"
        }
    } catch (_: Exception) { null }
}
