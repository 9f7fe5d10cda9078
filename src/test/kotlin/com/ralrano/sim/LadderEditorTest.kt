/*
 * Drives the 程序 tab by tapping computed dp positions on each network's ladder canvas, pressing
 * toolbar buttons and menus, and filling dialogs. Each check reads SimRuntime.curList() afresh, so
 * it sees edits and POU switches. Positions come from a fixed grid: a 10 dp rail, 64 dp cells and
 * 60 dp rows. The tests start from the example program restored by AppUiTest.
 */
package com.ralrano.sim

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.ralrano.sim.sim.ContactType
import com.ralrano.sim.sim.Operand
import com.ralrano.sim.sim.OutputKind
import com.ralrano.sim.sim.SimRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The 「程序」 tab, driven as a user drives it: taps on the ladder, the instruction bar, menus and dialogs. */
class LadderEditorTest : AppUiTest() {
    private fun nets() = SimRuntime.curList()
    private fun contacts(n: Int, b: Int) = nets()[n].branches[b].contacts

    /** Taps the ladder of network n at (x, y) dp; cells are 64 dp wide after a 10 dp rail, rows 60 dp high. */
    private fun tapAt(n: Int, x: Float, y: Float) {
        // Offset is in pixels, so the dp coordinates are multiplied by density.
        rule.onNodeWithTag("ladder_$n").performScrollTo().performTouchInput { click(Offset(x * density, y * density)) }
        rule.waitForIdle()
    }
    /**
     * Centres on the contact's cell. For branch 0 starting at column 0, contact 1 lies at x = 10 +
     * 1.5 × 64 = 106 dp and y = 30 dp.
     */
    private fun tapContact(n: Int, b: Int, i: Int) = tapAt(n, 10 + (nets()[n].branches[b].startCol() + i + 0.5f) * 64, (b + 0.5f) * 60)
    /**
     * The output box sits after the widest branch's last cell. With three contacts from column 0,
     * x = 10 + 3 × 64 + 40 = 242 dp, on the first row.
     */
    private fun tapOutput(n: Int) = tapAt(n, 10 + nets()[n].branches.maxOf { it.startCol() + it.contacts.size } * 64 + 40f, 30f)
    private fun enter(value: String, field: Int = 0) {
        type(field, value)
        click("确定")
    }
    private fun menu(name: String, item: String) { click(name); click(item); rule.waitForIdle() }

    @Test
    fun selectsContactsAndChangesKindAndOperand() {
        tapContact(0, 0, 0)
        // The toolbar kinds apply to the selected contact.
        click("常闭"); assertEquals(ContactType.NC, contacts(0, 0)[0].type)
        click("常开"); assertEquals(ContactType.NO, contacts(0, 0)[0].type)
        // Tapping the selected contact again opens the operand dialog.
        tapContact(0, 0, 0)
        waitShown("触点操作数")
        // Field 1 is the bit number; bit 9 is rejected with an error naming the address.
        enter("9", 1)
        waitShown("地址无效：I0.9")
        // Area M, byte 1, bit 3.
        click("M"); enter("1", 0); enter("3", 1)
        assertEquals(Operand(Operand.Area.M, 1, 3), contacts(0, 0)[0].op)
        click(">="); enter("5")
        val c = contacts(0, 0)[0]
        // Choosing >= turns the contact into a compare on VW0, with the dialog's value as its
        // constant.
        assertEquals(ContactType.GE, c.type); assertEquals(5, c.cmpVal); assertEquals(Operand(Operand.Area.VW, 0), c.op)
        // A tap near the left rail in the row below the branches offers appending a contact.
        tapAt(0, 2f, 90f)
        waitShown("追加触点")
    }

    @Test
    fun insertsDeletesAndBranches() {
        tapContact(0, 0, 1)
        // 左插 puts a new contact before the selected one, at index 1.
        click("左插"); assertEquals(listOf("I0.0", "I0.0", "I0.2", "Q0.1"), contacts(0, 0).map { it.op.text })
        click("右插"); assertEquals(5, contacts(0, 0).size)
        click("删除"); assertEquals(4, contacts(0, 0).size)
        tapContact(0, 0, 0)
        // 并联 adds a top-level parallel branch, marked by parentBranch -1.
        click("并联")
        assertEquals(3, nets()[0].branches.size); assertEquals(-1, nets()[0].branches[2].parentBranch)
        click("⤷ 分支")
        val child = nets()[0].branches[3]
        // A child branch hangs off contact 0 of branch 0 and therefore starts one column in.
        assertEquals(0, child.parentBranch); assertEquals(0, child.parentIndex); assertEquals(1, child.startCol())
        tapContact(0, 0, 0); click("左插")
        // Inserting before the parent contact shifts it to index 1, and the child's parentIndex
        // must follow.
        assertEquals("the child keeps hanging off the same contact", 1, child.parentIndex)
        // A rail tap at y = 150 dp selects row 2, the parallel branch added above.
        tapAt(0, 2f, 2 * 60 + 30f)
        click("追加触点"); assertEquals(2, contacts(0, 2).size)
        click("删除支路"); assertEquals(3, nets()[0].branches.size)
        // Network 3 has a single contact, so no delete button is offered for it.
        tapContact(2, 0, 0)
        assertFalse("the network's only contact stays", shown("删除"))
    }

    @Test
    fun outputKindsParametersAndLiveTimer() {
        tapOutput(0)
        click(OutputKind.TON.label)
        val out = nets()[0].output
        // A new TON output defaults to timer T0.
        assertEquals(OutputKind.TON, out.kind); assertEquals(Operand(Operand.Area.T, 0), out.op)
        click("PT"); enter("2000"); assertEquals(2000, nets()[0].output.pt)
        SimRuntime.setPlcRun(true); SimRuntime.setButton(0, true)
        // frames.timerAcc between 1 and 1999 shows the 2000 ms timer partly elapsed.
        eventually("ET runs") { SimRuntime.frames.value.timerAcc[0] in 1..1999 }
        eventually("T0 done after PT") { SimRuntime.plc.timers[0].done }
        SimRuntime.setButton(0, false)
        tapOutput(1)
        click(OutputKind.ADD_W.label)
        click("IN"); enter("7")
        // IN sets the box's source constant, src.
        assertEquals(OutputKind.ADD_W, nets()[1].output.kind); assertEquals(7, nets()[1].output.src)
        tapOutput(1); waitShown("输出操作数")
        // A second tap on the output opens its operand dialog; the value sets the VW word number.
        enter("4"); assertEquals(Operand(Operand.Area.VW, 4), nets()[1].output.op)
    }

    @Test
    fun callInMainScansSbr0() {
        tapOutput(2)
        click(OutputKind.CALL.label)
        // SBR_0 opens empty and says how to add a network.
        click("SBR_0"); waitShown("SBR_0 没有网络：网络 → 插入网络")
        menu("网络", "插入网络")
        assertEquals(1, SimRuntime.program.sbr.size)
        // This taps the output of SBR_0's first network. Field 1 is the bit number, giving Q0.5.
        tapOutput(0); click("操作数"); enter("5", 1)
        assertEquals(Operand(Operand.Area.Q, 0, 5), SimRuntime.program.sbr[0].output.op)
        SimRuntime.setPlcRun(true); SimRuntime.setButton(0, true)
        // Q0.5 can only turn on if the CALL in MAIN scans SBR_0.
        eventually("RO1 → CALL → SBR_0 coil") { SimRuntime.plc.outputs[0][5] }
        assertTrue(SimRuntime.frames.value.powerSbr.isNotEmpty())
        SimRuntime.setButton(0, false)
        click("MAIN")
    }

    @Test
    fun networkMenuUndoRedoAndToolbar() {
        // Clicking a network's title selects it for the 网络 menu.
        click("网络 1"); waitShown("网络 1：用「网络」菜单插入、删除、复制、粘贴")
        menu("网络", "复制"); menu("网络", "粘贴")
        // The pasted copy of network 1 lands at index 3.
        assertEquals(4, nets().size); assertEquals("正转控制", nets()[3].title)
        click("网络 1"); menu("网络", "删除网络")
        assertEquals(listOf("反转控制", "运行指示", "正转控制"), nets().map { it.title })
        // Undo brings back the deleted network, and redo removes it again.
        click("↶"); assertEquals(4, nets().size)
        click("↷"); assertEquals(3, nets().size)
        menu("网络", "插入网络"); assertEquals("新网络", nets()[3].title)
        click("清空"); assertEquals(listOf("新网络"), nets().map { it.title })
        click("示例程序"); assertEquals(3, nets().size)
        menu("PLC", "RUN"); assertTrue(SimRuntime.getPlcRun())
        menu("PLC", "STOP"); assertFalse(SimRuntime.getPlcRun())
        // The interrupt item's label holds more than this text, so it is matched by substring.
        click("PLC"); rule.onAllNodesWithText("定时中断", substring = true)[0].performClick(); enter("120")
        assertEquals(120, SimRuntime.intMs)
        menu("视图", "符号寻址"); assertTrue(SimRuntime.showSymbols)
    }
}
