/*
 * Renders two full-screen, scrollable pages of fixed text: a help guide and a design explanation.
 * Each page is closed only through the onClose callback it receives. Both pages share one layout:
 * a header Row with a weighted title and a back TextButton, then a run of HelpSection calls that
 * each stack a spacer, a bold title and a body paragraph. No state is held beyond the remembered
 * scroll position, so the caller decides when a page is shown and removes it when onClose fires.
 */
package com.ralrano.sim.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HelpScreen(onClose: () -> Unit) {
    // verticalScroll comes before padding in the chain, so the 16dp inset lies inside the
    // scrolling content and scrolls with it rather than staying fixed at the screen edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title whatever width the unweighted button leaves after it is
            // measured. This pushes the back button to the right edge, and a long title wraps
            // instead of squeezing the button out.
            Text("考试科目仿真指引", color = C.dark, fontWeight = FontWeight.Bold, fontSize = 20.sp,
                modifier = Modifier.weight(1f))
            // Tapping only invokes onClose; closing the page is left entirely to the caller.
            TextButton(onClick = onClose) { Text("返回") }
        }
        // Bodies are raw triple-quoted literals, so their line breaks and bullet characters
        // display exactly as typed. Continuation lines start at column zero because any
        // indentation there would be shown as part of the text.
        HelpSection("一、考核任务", """基于西门子 S7-200 SMART PLC 和 ABB ACS510（ACS580）变频器，实现三相异步电动机的速度与正反转控制：
• 开关量 DI 控制方向与启停：SB1 正转启动、SB2 反转启动、SB3 停止；
• 频率由变频器面板给定（参数 1103 = 0 KEYPAD，面板 ▲▼ 调节）；
• 程序必须包含软件互锁：正反转回路互串对方常闭触点，防止同时输出。""")
        HelpSection("二、I/O 分配（本仿真固定接线）", """输入：I0.0=SB1 正转启动；I0.1=SB2 反转启动；I0.2=SB3 停止；I1.0=RO1 变频器运行；I1.1=RO2 就绪
输出：Q0.0→DI1（启动/停止）；Q0.1→DI2（0=正转 1=反转）；Q0.2→运行指示灯 HL

DI 逻辑（1001=2）：DI1=1 启动、DI1=0 停止；DI2=0 正转、DI2=1 反转。""")
        HelpSection("三、变频器参数设置步骤（面板）", """1. 变频器上电，处于 STOP、REM 状态；
2. MENU 进入参数 → 9902=1（ABB 标准宏）；
3. 1001=2（EXT1：DI1 启停 + DI2 方向）；
4. 1103=0（给定 1 选择 = 面板 KEYPAD）；
5. 2002=50Hz（最大频率）；2202/2203 设加减速时间（如 5s）；
6. 主显示下按 ▲▼ 给定频率（如 25.00Hz），长按加速；
7. 确认 LOC/REM 为 REM（远程，由端子控制）。
修改参数：选中参数 → ENTER 进入编辑 → ▲▼ 修改 → ENTER 保存。""")
        HelpSection("四、典型程序（互锁 + 自锁）要点", """网络1 正转：I0.0 与 Q0.0（自锁触点）并联，再串 I0.2 常闭（停止）、Q0.1 常闭（互锁）→ 输出 Q0.0；
网络2 反转：I0.1 与 Q0.1 并联，串 I0.2 常闭、Q0.0 常闭 → 输出 Q0.1；
网络3 指示：I1.0（RO1 运行反馈）→ Q0.2 指示灯。

「示例程序」按钮即可载入该程序。互锁的目的是：即使两个按钮同时按下，Q0.0/Q0.1 也不会同时为 1，避免变频器同时收到正反转命令。""")
        HelpSection("五、操作流程建议", """1. 「程序」页编写/载入程序（建议 PLC 置于 STOP 再编辑）；
2. 「变频器」页完成参数设置并给定频率，切 REM；
3. 「接线」页把 PLC 运行开关置 RUN；
4. 按住/点按 SB1、SB2、SB3 验证：启动、自锁、互锁、停止、正反转切换（应先停止再反向启动）；
5. 「电机」页观察旋转方向、加减速斜坡；「监控」页查看位状态与扫描信息。""")
        HelpSection("六、梯形图编辑器操作（Micro/WIN SMART 风格）", """• 点选元件（触点/线圈/支路/网络标题条）→ 蓝色虚线高亮，底部指令条显示可用操作；
• 触点：常开/常闭/上升沿P/下降沿N、比较 ==/<>/>/</>=/<=（VW 字）、改操作数、左/右插入、并联、⤷开分支、删除；
• 输出元件：线圈( ) / 置位(S) / 复位(R) / TON / TOF / TONR / CTU / CTD / CALL / MOV_W / ADD / SUB / MUL / DIV；
• 计数器：CTU 加计数、CTD 减计数，对 Cx 用 (R) 复位（CTD 装载 PV）；C 位在 CV≥PV（或≤0）时接通；
• V 区：MOV_W 传送常数到 VW，ADD/SUB/MUL/DIV 对 VW 累运算（IN 常数）；比较触点比 VW 与常数；
• 程序结构：MAIN/SBR_0/INT_0 三个 POU 可分别编辑；MAIN 中用 CALL 调 SBR_0；PLC 菜单设定时中断（每 N ms 执行 INT_0）；
• 网络：网络菜单可复制/粘贴网络段；工具栏 ↶撤销 / ↷重做（50 步）；
• 底部窗口：符号表（可编辑，视图→符号寻址显示切换）、状态图表（加行/写 Q/M/写 VW）、数据块（V 区初值，RUN 时装入）、交叉引用（自动生成）；
• 再次点击已选中的触点/线圈可快速修改操作数；梯形图区域可左右滑动；程序自动保存。""")
        HelpSection("七、仿真与实物的差异", """• 本软件为教学仿真：PLC 扫描周期固定 50ms、定时器分辨率 50ms；
• 未仿真的内容：模拟量 AI/AO、PID、高速计数、通信（PROFINET/USS/Modbus）、变频器故障与 STO；
• 变频器急停/断电等安全回路在考试现场以实物与图纸为准。""")
        // Leaves 24dp of blank space after the last section, so the final paragraph does not end
        // flush against the bottom when scrolled fully down.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Emits its four children straight into the caller's layout without its own Column. It therefore
 * has to be called inside a vertical container, such as the Columns of HelpScreen and
 * DesignScreen, for title and body to stack.
 */
@Composable
private fun HelpSection(title: String, body: String) {
    // The 12dp gap above each title separates consecutive sections. The first section gets it too,
    // which spaces it off the header row or intro line.
    Spacer(Modifier.height(12.dp))
    Text(title, color = C.blue, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    Spacer(Modifier.height(4.dp))
    // A 20sp line height against a 13sp font loosens the multi-line bullet lists. The body color
    // is a fixed ARGB literal rather than a value taken from C.
    Text(body, color = Color(0xFF334155), fontSize = 13.sp, lineHeight = 20.sp)
}

@Composable
fun DesignScreen(onClose: () -> Unit) {
    // Uses the same modifier chain as HelpScreen, written on one line, so here too the scroll
    // wraps the padding.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("程序设计解析 —— 为什么这样设计", color = C.dark, fontWeight = FontWeight.Bold, fontSize = 19.sp,
                modifier = Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("返回") }
        }
        // The intro line sits directly under the header with no spacer; the first HelpSection
        // supplies the 12dp gap below it.
        Text("以「示例程序」的三段程序为对象，逐条讲清设计依据。答辩被问到“为什么”时，答的就是这些。",
            color = Color(0xFF64748B), fontSize = 12.sp, lineHeight = 17.sp)
        HelpSection("一、总体方案：按钮 → PLC → 变频器 DI → 电机", """考核任务是“开关量 DI 控制启停方向 + 面板给定频率”。分工是：
• PLC = 逻辑层：完成启动/停止、自锁、互锁、指示等控制逻辑；
• 变频器 = 功率层：按 DI 命令和面板给定频率驱动电机调速；
• 全开关量方案不接模拟量，接线少、抗干扰、可靠性高——这也是考核指定这种形态的原因。""")
        HelpSection("二、I/O 分配的依据", """输入按“操作者动作”与“设备反馈”分两类：
• 操作动作：I0.0=SB1 正转启动、I0.1=SB2 反转启动、I0.2=SB3 停止；
• 设备反馈：I1.0=变频器 RO1 运行确认、I1.1=RO2 就绪；
输出按“命令”与“显示”分：Q0.0→DI1 启停、Q0.1→DI2 方向、Q0.2→运行指示灯。
地址从 0.0 起连续分配，接线整齐、程序可读。反馈信号单独占输入点，是为了让程序“知道”变频器的真实状态，而不是只看自己发出过的命令。""")
        HelpSection("三、为什么要自锁（自保持）", """启动按钮是瞬时按钮：按住导通、松手断开；而工艺要求“按一下启动，连续运行”。
做法：把输出 Q0.0 的一个常开触点与启动按钮 I0.0 并联——
• 第 1 个周期：I0.0=1 → Q0.0=1（写入输出映像）；
• 之后：即使 I0.0=0，自锁触点继续向线圈供能流 → Q0.0 保持 1；
• 直到停止按钮 I0.2 断开回路，Q0.0=0，自锁解除。
这就是继电器“自保持”电路在 PLC 里的标准实现。没有自锁，手一松电机就停，不满足连续运行要求。""")
        HelpSection("四、为什么要软件互锁", """正转=Q0.0=1（DI1=1，DI2=0）；反转=Q0.1=1（DI1=1，DI2=1）。若 Q0.0 与 Q0.1 同时为 1，方向命令自相矛盾，变频器按反转执行且两路输出互相打架。
互锁做法：
• 正转回路串入 Q0.1 的常闭触点；
• 反转回路串入 Q0.0 的常闭触点。
只要有一方在运行，另一方的启动回路就被常闭触点“掐断”——即使两个启动按钮同时按下，也绝不会双输出。这与继电器系统的“接触器互锁”思想一致。""")
        HelpSection("五、为什么停止放在最前、触点用常闭", """位置：I0.2 常闭触点紧靠左母线、串在自锁触点之前——停止优先级最高，无论自锁是否保持，按下停止立刻切断整条回路。
触点类型：本仿真 SB3 是常开按钮（按下导通），程序用 I0.2 的常闭触点实现“没按下=回路通”。
现场更规范的接法是把停止按钮物理接成常闭（断线=停止，故障安全 fail-safe），此时程序改用 I0.2 常开触点。记住原则：现场接常闭 + 程序用常开 = 按钮线断了一样能停机。两种接法考试都要会区分。""")
        HelpSection("六、为什么运行指示用 RO1 反馈，而不是 Q0.0", """网络3 用 I1.0（变频器 RO1“运行确认”）驱动 Q0.2 指示灯：
• 用反馈：灯亮=变频器确认电机真的在转（闭环确认）；
• 若用 Q0.0/Q0.1：灯亮只代表“PLC 发出了命令”，命令发了但变频器故障时灯会误报。
这就是“命令”与“状态”的区别。反馈信号还可以用于连锁保护（如未运行禁止某设备动作）。RO2（就绪）预留作扩展。""")
        HelpSection("七、扫描机制：自锁为什么能稳定工作（重点）", """PLC 每个扫描周期：读输入映像 → 逐网络解算 → 写输出映像。自锁触点读的是输出映像 Q0.0：
• 第 1 周期：SB1 按下 I0.0=1，自锁触点（此时 Q0.0=0）不导通，但 I0.0 支路导通 → Q0.0 写 1；
• 第 2 周期起：I0.0 已松开=0，但自锁触点从输出映像读到 Q0.0=1 → 回路继续导通 → 保持运行；
• 停止：I0.2 常闭断开 → 两支路都不通 → Q0.0 写 0 → 下一周期自锁触点读到 0，自锁彻底解除。
注意“同一网络里，自锁触点读到的是上一周期的输出值”——这是梯形图自锁的经典时序，本仿真与实机行为一致（仿真扫描周期 50ms）。""")
        HelpSection("八、变频器参数为什么这样设", """• 9902=1（ABB 标准宏）：一键把端子配成“DI1 启停 + DI2 方向”的默认组合，免去逐项设置；
• 1001=2（EXT1：DI1 启停 + DI2 方向）：两线制开关量控制——DI1=1 运行 / 0 停止，DI2=0 正转 / 1 反转，正好对应 PLC 的 Q0.0、Q0.1；
• 1103=0（给定1=面板 KEYPAD）：考试要求“面板给定频率”，不走模拟量，频率在面板 ▲▼ 调节；
• 2202/2203=5s（加/减速时间）：限制频率变化率，防止启动过流跳闸与机械冲击；
• REM 远程模式：控制权交给端子（PLC），LOC 只用于检修时面板试机。""")
        HelpSection("九、软件互锁 ≠ 硬件互锁（安全冗余）", """程序互锁保证正常情况下正反转不会同时输出；但安全规范要求现场接触器仍需“电气互锁”——把对方接触器的常闭辅助触点串入本方线圈回路。
原因：万一 PLC 输出级损坏（触点粘连）或程序被误改动，硬件互锁仍能防止两个接触器同时吸合造成主回路相间短路。软件互锁是第一道防线，硬件互锁是兜底。答辩时能讲出这层冗余思想是加分项。""")
        HelpSection("十、常见考试问答", """• 同时按 SB1、SB2 会怎样？——互锁起作用：先按下的一方运行，另一方的回路被对方常闭触点断开，电机不会换向；
• 运行中想反转怎么办？——先按 SB3 停止（自锁解除、Q0.0=0），反转互锁随之解除，再按 SB2 反转启动；变频器内部先减速到 0 再反向加速；
• RO1 与 RO2 的区别？——RO1 由 31 组参数组态为“运行”信号，RO2 可组态为“就绪/故障”；本方案 RO1→I1.0 做运行指示，RO2→I1.1 备用；
• 为什么不把 SB1 直接接变频器 DI1？——那样就没有 PLC 逻辑层，完成不了自锁、互锁、指示等考核编程任务；
• 程序不加互锁会怎样？——按钮同时按下时 Q0.0/Q0.1 同时输出，方向命令冲突，实际设备有相序冲突风险，考核直接判不合格。""")
        // Matches HelpScreen's trailing 24dp so both pages end with the same bottom margin.
        Spacer(Modifier.height(24.dp))
    }
}
