/*
 * Drives the real app through its tabs and checks that UI actions reach the shared SimRuntime PLC
 * and VFD, and that their state shows on screen. AppUiTest resets SimRuntime before each test. The
 * ticker runs in real time, so most state checks poll through eventually instead of asserting
 * once.
 */
package com.ralrano.sim

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import com.ralrano.sim.sim.SimRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppTest : AppUiTest() {
    /**
     * A getter, so each read fetches SimRuntime.plc again rather than keeping the instance seen
     * when the test object was built.
     */
    private val plc get() = SimRuntime.plc

    @Test
    fun startsAndOpensEachTab() {
        assertEquals(App::class.java, rule.activity.application.javaClass)
        assertEquals("PLC200 仿真", rule.activity.getString(R.string.app_name))
        // The app opens on the program view, where the reset example program's first network is
        // listed.
        waitShown("网络 1")
        tab("接线"); waitShown("电气接线与信号流向")
        tab("电机"); waitShown("运行参数")
        tab("监控"); waitShown("PLC 状态")
        tab("变频器"); waitShown("端子状态")
        tab("程序"); waitShown("网络 3")
    }

    @Test
    fun wiringRunsTheExampleProgram() {
        tab("接线")
        // The single Switch-role node on this tab is the PLC RUN switch; onNode fails if none or
        // several match.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performScrollTo().performClick()
        eventually("PLC RUN") { SimRuntime.getPlcRun() }
        // SB1 stays pressed only until Q0.0 turns on, so Q0.0 must then stay on by itself.
        hold("正转启动") { eventually("Q0.0 on") { plc.outputs[0][0] } }
        Thread.sleep(200)
        // Q0.0 still on 200 ms after release shows the program's self-hold keeps it latched.
        assertTrue("self-hold", plc.outputs[0][0])
        // Q0.0 starts the drive, the drive's RO1 feeds I1.0, and I1.0 lights Q0.2; outFreq above 0
        // shows the ramp has begun.
        eventually("RO1 → I1.0 → Q0.2") { plc.inputs[1][0] && plc.outputs[0][2] && SimRuntime.vfd.outFreq > 0f }
        waitShown("电机正转运行", substring = true)
        hold("反转启动") { Thread.sleep(200) }
        assertFalse("interlock blocks SB2", plc.outputs[0][1])
        hold("停 止") { eventually("SB3 stops") { !plc.outputs[0][0] } }
        // outFreq reaches exactly 0f only once the deceleration ramp has finished.
        eventually("ramped down") { SimRuntime.vfd.outFreq == 0f }
        waitShown("电机停止")
        // Turning the switch off again puts the PLC in STOP, which the tab reports as outputs
        // disabled.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performScrollTo().performClick()
        waitShown("PLC 处于 STOP，输出被禁止")
    }

    @Test
    fun vfdKeypadEditsParametersAndRunsFromThePanel() {
        tab("变频器")
        val vfd = SimRuntime.vfd
        hold("MENU"); waitShown("参数  01/07")
        // Two ▲ presses move from the first of the seven parameters to 2202.
        hold("▲"); hold("▲"); waitShown("2202  加速时间")
        // ENTER starts an edit, and one ▲ adds a 0.5 s step to the acceleration time.
        hold("ENTER"); hold("▲"); waitShown("5.0 s  →  5.5 s")
        hold("ENTER")
        waitShown("参数 2202 已保存 = 5.5 s")
        assertEquals(5.5f, vfd.p2202, 0f)
        // MENU during an edit must leave the saved 5.5 s unchanged, even after ▼.
        hold("ENTER"); hold("▼"); hold("MENU")
        assertEquals("MENU cancels an edit", 5.5f, vfd.p2202, 0f)
        hold("MENU"); waitShown("▲▼ 调整给定频率")

        // hold moves the clock only 100 ms, under the 300 ms repeat, so this is a single 0.5 Hz
        // step from 25.
        hold("▲"); assertEquals(25.5f, vfd.refFreq, 0f)
        // With ▼ held for 2.5 s of test time, auto-repeat must take the reference below 20 Hz. A
        // single step would only reach 25.0.
        hold("▼") { rule.mainClock.advanceTimeBy(2500) }
        assertTrue("held ▼ repeats: ${vfd.refFreq}", vfd.refFreq < 20f)

        hold("LOC"); hold("START")
        assertTrue(vfd.locMode && vfd.panelStart)
        eventually("drive runs from the panel") { vfd.outFreq > 0f }
        waitShown("▶ FWD RUN        LOC")
        hold("STOP"); assertFalse(vfd.panelStart)

        // Factory restore must undo every change made above: 2202 back to 5 s, reference back to
        // 25 Hz, and LOC off.
        rule.onNodeWithText("恢复出厂参数").performScrollTo().performClick()
        click("确认恢复")
        assertEquals(5f, vfd.p2202, 0f); assertEquals(25f, vfd.refFreq, 0f); assertFalse(vfd.locMode)
    }

    @Test
    fun motorAndMonitorShowTheFrame() {
        // This test drives the simulation through SimRuntime directly and uses the UI only to read
        // back.
        SimRuntime.setPlcRun(true)
        SimRuntime.setVw(3, 1234)
        SimRuntime.setButton(0, true)
        eventually("forward run") { plc.outputs[0][0] && SimRuntime.vfd.outFreq > 2f }
        SimRuntime.setButton(0, false)
        tab("电机")
        waitShown("正转运行")
        waitShown("转速 (rpm)")
        tab("监控")
        // The monitor must show the VW3 value written above.
        waitShown("1234")
        waitShown("RUN(FWD)", substring = true)
        waitShown("运行指示灯")
        assertTrue(shown("T7") && shown("C7") && shown("DI1"))
    }

    @Test
    fun helpAndDesignPagesOpenAndClose() {
        click("帮助"); waitShown("考试科目仿真指引")
        click("返回"); waitShown("网络 1")
        click("设计解析"); waitShown("程序设计解析 —— 为什么这样设计")
        click("返回"); waitShown("网络 1")
        // Returning must remove the help page, not just cover it.
        assertFalse(shown("考试科目仿真指引"))
    }
}
