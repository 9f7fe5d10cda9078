/*
 * Exercises the editor's dock windows and project export and import through the UI, then checks
 * SimRuntime's lists and saved prefs. AppUiTest resets the program, VFD and PLC, but not symbols,
 * chart rows or data-block values. Those tests therefore compare against counts taken at the
 * start, or against the last row.
 */
package com.ralrano.sim

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ralrano.sim.sim.SimRuntime
import com.ralrano.sim.sim.programFromJson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The 符号表 / 状态图表 / 数据块 / 交叉引用 windows under the editor, and project export/import. */
class DockWindowsTest : AppUiTest() {
    /**
     * Several nodes can share a label: each row has 编辑/删除, and the toolbar and the dialog both
     * have 导入. Taking the last match hits the newest row or the dialog's button.
     */
    private fun clickLast(text: String) = rule.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()

    @Test
    fun symbolTableAddsEditsAndDeletes() {
        // Symbols survive between tests, so sizes are checked relative to this count.
        val before = SimRuntime.symbols.size
        click("符号表")
        // Fields are indexed in on-screen order: address, symbol name, comment.
        type(0, "M0.0"); type(1, "LAMP"); type(2, "灯")
        click("添加")
        assertEquals(Triple("M0.0", "LAMP", "灯"), SimRuntime.symbols.last())
        clickLast("编辑"); type(1, "LAMP2"); click("更新")
        // 更新 replaces the edited row, so the count stays one above the start.
        assertEquals(before + 1, SimRuntime.symbols.size)
        assertEquals("LAMP2", SimRuntime.symbolMap()["M0.0"])
        waitShown("LAMP2", substring = true)
        // The edit must also be persisted under the "symbols" prefs key.
        assertTrue(SimRuntime.prefs.getString("symbols", "")!!.contains("LAMP2"))
        clickLast("删除")
        assertEquals(before, SimRuntime.symbols.size)
        eventually("row gone") { !shown("LAMP2", substring = true) }
    }

    @Test
    fun statusChartShowsAndWritesValues() {
        SimRuntime.setPlcRun(true)
        click("状态图表")
        val rows = SimRuntime.chartRows.size
        // Field 0 is the new row's address; a whitespace-only address must not add a row.
        type(0, "  "); click("加行"); assertEquals("a blank address is ignored", rows, SimRuntime.chartRows.size)
        type(0, "VW3"); click("加行"); assertEquals("VW3", SimRuntime.chartRows.last())
        // Fields 1 and 2 are the write address and value.
        type(1, "VW3"); type(2, "42"); click("写入")
        waitShown("VW3    = 42")
        type(1, "Q0.5"); type(2, "1"); click("写入")
        // M1.2 is written with the value field still holding "1" from the Q0.5 write.
        type(1, "M1.2"); click("写入")
        eventually("Q0.5 and M1.2 on") { SimRuntime.plc.outputs[0][5] && SimRuntime.plc.mem[1][2] }
        type(1, "I0.0"); click("写入")
        // Input bits are refused; only Q/M bits and VW words are writable.
        waitShown("I0.0 不能写入：只能写 Q/M 位或 VW")
        clickLast("删除"); assertFalse(SimRuntime.chartRows.contains("VW3"))
    }

    @Test
    fun dataBlockLoadsAtStopToRun() {
        click("数据块")
        // Field 0 is the VW address and field 1 the initial value; 设置 stores it in vInit.
        type(0, "VW5"); type(1, "7"); click("设置")
        assertEquals(7, SimRuntime.vInit[5])
        waitShown("VW5 = 7")
        // VW5 is cleared, so a 7 after RUN can only come from the data block loaded at the
        // STOP-to-RUN change.
        SimRuntime.setVw(5, 0)
        click("PLC"); click("RUN")
        eventually("VW5 loaded") { SimRuntime.plc.vmem[5] == 7 }
        // A non-VW address is rejected with a prompt.
        type(0, "M0.0"); click("设置")
        waitShown("请输入 VW 地址和整数初值")
    }

    @Test
    fun crossReferenceListsEveryUse() {
        click("交叉引用")
        // Each use is listed by program, network and kind. waitShown matches the whole text, so
        // the column spacing must match exactly.
        waitShown("Q0.0   MAIN 网络1     常开")
        assertTrue(shown("Q0.0   MAIN 网络1     线圈"))
        // In the example program, Q0.0 is also used as a normally closed contact in network 2.
        assertTrue(shown("Q0.0   MAIN 网络2     常闭"))
    }

    @Test
    fun exportAndImportTheProject() {
        click("导出")
        waitShown("\"app\":\"PLC200Sim\"", substring = true)
        // The exported JSON is kept for the round trip below.
        val json = SimRuntime.exportProjectJson()
        click("关闭")
        // 清空 leaves a single empty network.
        click("清空"); assertEquals(1, SimRuntime.program.main.size)
        click("导入"); type(0, "garbage"); clickLast("导入")
        waitShown("导入失败：不是本软件的项目文件，或内容无法解析")
        // A file without the "vfd" object is rejected as a whole, so the cleared program stays.
        type(0, JSONObject(json).apply { remove("vfd") }.toString()); clickLast("导入")
        assertEquals("a file without the VFD part changes nothing", 1, SimRuntime.program.main.size)
        type(0, json); clickLast("导入")
        // The full file restores the example's three main networks.
        waitShown("已导入：3 个主程序网络段")
        click("关闭")
        assertEquals(listOf("正转控制", "反转控制", "运行指示"), SimRuntime.program.main.map { it.title })
        val saved = programFromJson(SimRuntime.prefs.getString("program", null)!!)!!
        assertEquals("saved for the next start", 3, saved.main.size)
        // The VFD part is saved too. Both sides go through JSONObject, so only content is
        // compared, not formatting.
        assertEquals(JSONObject(json).getJSONObject("vfd").toString(), JSONObject(SimRuntime.prefs.getString("vfd", null)!!).toString())
    }
}
