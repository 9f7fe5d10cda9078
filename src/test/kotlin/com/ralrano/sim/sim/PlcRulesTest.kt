/*
 * Unit-tests the scan, Plc elements, Operand parsing, program JSON and Vfd without any UI. run
 * performs one scan of the given networks with a time step of dt ms, 50 by default, so timer
 * values move in 50 ms steps. The last two tests use the shared SimRuntime and restore what they
 * change.
 */
package com.ralrano.sim.sim

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The scan, operand, program-file and VFD rules the jobs rest on. */
class PlcRulesTest {
    private val i00 = Operand(Operand.Area.I, 0)
    private val q00 = Operand(Operand.Area.Q, 0)
    private fun vw(n: Int) = Operand(Operand.Area.VW, n)
    /**
     * All contacts go in series on one branch in front of the output.
     */
    private fun net(out: OutputElem, vararg cs: Contact) = Network("", "", mutableListOf(Branch(cs.toMutableList())), out)
    private fun coil(op: Operand = q00) = OutputElem(OutputKind.COIL, op)
    private fun run(plc: Plc, vararg nets: Network, dt: Int = 50, onCall: (() -> Unit)? = null) =
        scanNetworks(nets.toList(), plc, dt, mutableListOf(), onCall)

    @Test
    fun bitAndEdgeContacts() {
        val plc = Plc()
        val nc = net(coil(Operand(Operand.Area.Q, 0, 1)), Contact(ContactType.NC, i00))
        val p = net(coil(Operand(Operand.Area.M, 0)), Contact(ContactType.PEDGE, i00))
        val n = net(coil(Operand(Operand.Area.M, 0, 1)), Contact(ContactType.NEDGE, i00))
        val no = net(coil(), Contact(ContactType.NO, i00))
        // The networks scan in this order each time, so each coil reflects the contact state of
        // the same scan.
        run(plc, no, nc, p, n)
        assertFalse(plc.outputs[0][0]); assertTrue(plc.outputs[0][1])
        plc.inputs[0][0] = true
        run(plc, no, nc, p, n)
        assertTrue(plc.outputs[0][0]); assertFalse(plc.outputs[0][1])
        // P passes only on the scan where I0.0 changes from off to on.
        assertTrue("P on the rising scan", plc.mem[0][0])
        run(plc, no, nc, p, n)
        assertFalse("P lasts one scan", plc.mem[0][0])
        plc.inputs[0][0] = false
        run(plc, no, nc, p, n)
        // N passes only on the scan where I0.0 changes from on to off.
        assertTrue("N on the falling scan", plc.mem[0][1])
        run(plc, no, nc, p, n)
        assertFalse(plc.mem[0][1])
    }

    @Test
    fun compareContactsReadVwWords() {
        val plc = Plc()
        plc.vmem[2] = 5
        // kind to (a constant that passes, one that fails) against VW2 = 5
        val cases = mapOf(ContactType.EQ to (5 to 6), ContactType.NE to (4 to 5), ContactType.GT to (4 to 5),
            ContactType.LT to (6 to 5), ContactType.GE to (5 to 6), ContactType.LE to (5 to 4))
        // For each kind, the first constant must power Q0.0 and the second must not.
        cases.forEach { (t, k) ->
            val c = Contact(t, vw(2)).also { it.cmpVal = k.first }
            run(plc, net(coil(), c)); assertTrue("$t ${k.first}", plc.outputs[0][0])
            c.cmpVal = k.second
            run(plc, net(coil(), c)); assertFalse("$t ${k.second}", plc.outputs[0][0])
        }
    }

    @Test
    fun childBranchTakesPowerAfterItsParentContact() {
        val plc = Plc()
        // The child hangs off contact 0 of branch 0, so it is powered only through I0.0 and runs
        // in parallel with M2.0.
        val child = Branch(mutableListOf(Contact(ContactType.NO, Operand(Operand.Area.M, 1)))).also { it.parentBranch = 0; it.parentIndex = 0 }
        val n = Network("", "", mutableListOf(Branch(mutableListOf(Contact(ContactType.NO, i00), Contact(ContactType.NO, Operand(Operand.Area.M, 2)))), child), coil())
        plc.mem[1][0] = true
        // M1.0 is on, but I0.0 is open, so the child gets no power.
        run(plc, n); assertFalse("parent contact open", plc.outputs[0][0])
        plc.inputs[0][0] = true
        run(plc, n); assertTrue("I0.0 then M1.0 bypasses M2.0", plc.outputs[0][0])
    }

    @Test
    fun setResetAndTimers() {
        val plc = Plc()
        val m = Operand(Operand.Area.M, 0)
        val set = net(OutputElem(OutputKind.SET, q00), Contact(ContactType.NO, i00))
        val reset = net(OutputElem(OutputKind.RESET, q00), Contact(ContactType.NO, m))
        // Input on then off: SET must keep Q0.0 on after its input drops.
        plc.inputs[0][0] = true; run(plc, set, reset); plc.inputs[0][0] = false; run(plc, set, reset)
        assertTrue("S holds", plc.outputs[0][0])
        plc.mem[0][0] = true; run(plc, set, reset); assertFalse("R clears", plc.outputs[0][0])

        val t0 = Operand(Operand.Area.T, 0)
        val ton = net(OutputElem(OutputKind.TON, t0, 100), Contact(ContactType.NO, i00))
        plc.inputs[0][0] = true
        // Two 50 ms scans are needed to reach the 100 ms preset.
        run(plc, ton); assertFalse(plc.timers[0].done)
        run(plc, ton); assertTrue(plc.timers[0].done); assertEquals(100, plc.timers[0].acc)
        // TON clears its elapsed time as soon as its input drops.
        plc.inputs[0][0] = false; run(plc, ton); assertEquals(0, plc.timers[0].acc)

        val tof = net(OutputElem(OutputKind.TOF, Operand(Operand.Area.T, 1), 100), Contact(ContactType.NO, i00))
        plc.inputs[0][0] = true; run(plc, tof); assertTrue(plc.timers[1].done)
        // TOF stays done for 100 ms after the input falls. The first off scan reaches only 50.
        plc.inputs[0][0] = false; run(plc, tof); assertTrue("still on while timing", plc.timers[1].done)
        run(plc, tof); assertFalse(plc.timers[1].done)

        val tonr = net(OutputElem(OutputKind.TONR, Operand(Operand.Area.T, 2), 150), Contact(ContactType.NO, i00))
        plc.inputs[0][0] = true; run(plc, tonr); plc.inputs[0][0] = false; run(plc, tonr)
        // TONR keeps the 50 ms from its one powered scan after the input drops.
        assertEquals("TONR keeps time", 50, plc.timers[2].acc)
        // Two more scans bring it to 150, its preset.
        plc.inputs[0][0] = true; run(plc, tonr); run(plc, tonr); assertTrue(plc.timers[2].done)
        // resetElem clears both the elapsed time and the done bit.
        plc.resetElem(Operand(Operand.Area.T, 2)); assertEquals(0, plc.timers[2].acc); assertFalse(plc.timers[2].done)
    }

    @Test
    fun countersCountRisingEdgesAndReset() {
        val plc = Plc()
        val c0 = Operand(Operand.Area.C, 0); val c1 = Operand(Operand.Area.C, 1)
        val ctu = net(OutputElem(OutputKind.CTU, c0, 2), Contact(ContactType.NO, i00))
        val ctd = net(OutputElem(OutputKind.CTD, c1, 2), Contact(ContactType.NO, i00))
        // The input pattern on, on, off, on has rising edges on scans 1 and 4 only.
        for (on in listOf(true, true, false, true)) { plc.inputs[0][0] = on; run(plc, ctu, ctd) }
        assertEquals("two rising edges", 2, plc.counters[0].count); assertTrue(plc.counters[0].done)
        // CTD counts down from 0 to -2, which also sets done.
        assertEquals(-2, plc.counters[1].count); assertTrue(plc.counters[1].done)
        plc.resetElem(c0); plc.resetElem(c1)
        assertEquals(0, plc.counters[0].count); assertFalse(plc.counters[0].done)
        // Resetting a CTD loads its preset rather than zero.
        assertEquals("CTD reset loads PV", 2, plc.counters[1].count); assertFalse(plc.counters[1].done)
    }

    @Test
    fun callAndWordBoxes() {
        val plc = Plc()
        var calls = 0
        // SM0.0 is used as an always-on contact.
        val always = Contact(ContactType.NO, Operand(Operand.Area.SM, 0))
        run(plc, net(OutputElem(OutputKind.CALL, q00), Contact(ContactType.NO, i00)), onCall = { calls++ })
        assertEquals("CALL only when powered", 0, calls)
        run(plc, net(OutputElem(OutputKind.CALL, q00), always), onCall = { calls++ })
        assertEquals(1, calls)
        fun box(k: OutputKind, src: Int) = net(OutputElem(k, vw(1)).also { it.src = src }, always)
        // Both boxes run in one scan in order: MOV loads 30000, and ADD would reach 35000, so it
        // saturates at 32767.
        run(plc, box(OutputKind.MOV_W, 30000), box(OutputKind.ADD_W, 5000))
        assertEquals("ADD saturates", 32767, plc.vmem[1])
        // -7 / 2 gives -3, truncating toward zero.
        run(plc, box(OutputKind.MOV_W, -7), box(OutputKind.DIV_W, 2)); assertEquals(-3, plc.vmem[1])
        run(plc, box(OutputKind.DIV_W, 0)); assertEquals("divide by zero leaves the word", -3, plc.vmem[1])
        // -20000 - 20000 = -40000, clamped to -32768.
        run(plc, box(OutputKind.MOV_W, -20000), box(OutputKind.SUB_W, 20000)); assertEquals(-32768, plc.vmem[1])
        // 300 × 300 = 90000, clamped to 32767.
        run(plc, box(OutputKind.MOV_W, 300), box(OutputKind.MUL_W, 300)); assertEquals(32767, plc.vmem[1])
    }

    @Test
    fun firstScanFlagAndTimedInterrupt() {
        val sm01 = Contact(ContactType.NO, Operand(Operand.Area.SM, 0, 1))
        val intNet = net(OutputElem(OutputKind.ADD_W, vw(0)).also { it.src = 1 }, Contact(ContactType.NO, Operand(Operand.Area.SM, 0)))
        // Arguments: main with one network, SBR empty, and the interrupt list holding intNet.
        SimRuntime.restoreProgram(LadProgram(mutableListOf(net(OutputElem(OutputKind.SET, Operand(Operand.Area.M, 0)), sm01)),
            mutableListOf(), mutableListOf(intNet)))
        // M0.0 is cleared because the shared PLC may hold state from earlier tests.
        SimRuntime.plc.mem[0][0] = false
        SimRuntime.updateIntMs(100)
        SimRuntime.setPlcRun(true)
        SimRuntime.tick(50)
        // SM0.1 on the first scan lets SET turn M0.0 on.
        assertTrue("SM0.1 on the first scan", SimRuntime.plc.mem[0][0])
        SimRuntime.plc.mem[0][0] = false
        repeat(3) { SimRuntime.tick(50) }
        assertFalse("SM0.1 off afterwards", SimRuntime.plc.mem[0][0])
        // Four 50 ms ticks, 200 ms in all, at a 100 ms period run INT_0 twice, each adding 1 to
        // VW0.
        assertEquals("INT_0 every 100 ms", 2, SimRuntime.plc.vmem[0])
        SimRuntime.updateIntMs(0)
        repeat(4) { SimRuntime.tick(50) }
        // With period 0, four more ticks leave VW0 at 2.
        assertEquals("period 0 turns INT off", 2, SimRuntime.plc.vmem[0])
        SimRuntime.setPlcRun(false)
        // Going to STOP re-arms the first-scan flag.
        assertTrue(SimRuntime.plc.firstScan)
    }

    @Test
    fun operandParse() {
        // Parsing ignores surrounding spaces and letter case.
        assertEquals(Operand(Operand.Area.Q, 0, 1), Operand.parse(" q0.1 "))
        // Numbers above an area's range clamp: T40 gives T31 and VW150 gives VW99.
        assertEquals(Operand(Operand.Area.T, 31), Operand.parse("T40"))
        assertEquals(Operand(Operand.Area.VW, 99), Operand.parse("VW150"))
        assertEquals(Operand(Operand.Area.SM, 0, 1), Operand.parse("SM0.1"))
        // Invalid bit numbers, byte 16, unknown areas and incomplete text yield null.
        listOf("SM0.2", "I16.0", "I0.8", "X0.0", "", "VW").forEach { assertNull(it, Operand.parse(it)) }
    }

    @Test
    fun programJson() {
        val p = exampleProgram()
        // An SBR network with a compare contact and a timer preset puts those fields through the
        // round trip.
        p.sbr.add(net(OutputElem(OutputKind.TON, Operand(Operand.Area.T, 3), 1500), Contact(ContactType.LE, vw(4)).also { it.cmpVal = 9 }))
        val back = programFromJson(programToJson(p))!!
        // Serialising the parsed copy must give the same JSON again.
        assertEquals(programToJson(p), programToJson(back))
        assertEquals(ContactType.LE, back.sbr[0].branches[0].contacts[0].type)
        assertEquals(9, back.sbr[0].branches[0].contacts[0].cmpVal)
        assertEquals(1500, back.sbr[0].output.pt)
        // A file with a top-level "networks" list and numeric codes still loads: type 1 becomes NC
        // and kind 1 becomes SET.
        val old = programFromJson("""{"networks":[{"t":"x","b":[{"cs":[{"t":1,"op":"I0.1"}]}],"o":{"k":1,"op":"Q0.3"}}]}""")!!
        assertEquals(ContactType.NC, old.main[0].branches[0].contacts[0].type)
        assertEquals(OutputKind.SET, old.main[0].output.kind)
        assertNull(programFromJson("not json"))
        // Both text that is not JSON and a pous entry that cannot be read give null.
        assertNull(programFromJson("""{"pous":[{"t":0}]}"""))
    }

    @Test
    fun vfdRamp() {
        // From factory settings: a 50 Hz maximum, a 5 s acceleration time and a 25 Hz reference.
        val v = Vfd()
        v.tick(1f, true, false)
        // tick takes seconds, the run input and the reverse input. 50 Hz over 5 s is 10 Hz/s, so
        // one second gives 10 Hz.
        assertEquals("50 Hz over 5 s: 10 Hz/s", 10f, v.outFreq, 0.01f)
        // Five more seconds would pass 25 Hz, but output stops at the reference.
        v.tick(5f, true, false); assertEquals("stops at the reference", 25f, v.outFreq, 0.01f)
        // A 10 s deceleration from 50 Hz is 5 Hz/s, so 25 - 5 = 20 Hz after one second stopped.
        v.p2203 = 10f; v.tick(1f, false, false); assertEquals("decel 5 Hz/s", 20f, v.outFreq, 0.01f)
        // A reference above the maximum is limited to 50 Hz.
        v.refFreq = 90f; v.tick(100f, true, false); assertEquals("max clamp", 50f, v.outFreq, 0.01f)
        // A zero reference is raised to the 10 Hz minimum.
        v.refFreq = 0f; v.p2001 = 10f; v.tick(100f, true, false); assertEquals("min clamp", 10f, v.outFreq, 0.01f)
        v.tick(0.1f, true, true); assertTrue(v.dirRev)
        // With 1001 set to 1, the reverse input no longer sets dirRev.
        v.p1001 = 1; v.tick(0.1f, true, true); assertFalse("1001=1 ignores DI2", v.dirRev)
        v.locMode = true; v.tick(0.1f, true, true); assertFalse("LOC ignores the terminals", v.running)
        // In LOC, the panel start runs the drive forward whatever the terminals say.
        v.panelStart = true; v.tick(0.1f, false, true); assertTrue(v.running); assertFalse(v.dirRev)
        // An imported minimum above the maximum: the simulation step keeps running at the maximum.
        SimRuntime.vfd.fromJson("""{"p2001":60,"p2002":50,"loc":true}"""); SimRuntime.vfd.panelStart = true
        // SimRuntime.vfd is shared with other tests, so factory settings are restored even if the
        // check fails.
        try { SimRuntime.tick(50); assertTrue(SimRuntime.vfd.running) } finally { SimRuntime.vfd.restoreFactory() }
    }
}
