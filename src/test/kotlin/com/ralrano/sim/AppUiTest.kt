package com.ralrano.sim

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import com.ralrano.sim.sim.SimRuntime
import com.ralrano.sim.sim.exampleProgram
import kotlin.concurrent.withLock
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The real App and MainActivity under Robolectric, with SimRuntime reset before each test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
abstract class AppUiTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun resetSim() {
        SimRuntime.setPlcRun(false)
        for (i in 0..2) SimRuntime.setButton(i, false)
        SimRuntime.lock.withLock { SimRuntime.vfd.restoreFactory() }
        SimRuntime.currentPou = 0
        SimRuntime.restoreProgram(exampleProgram())
        SimRuntime.updateShowSymbols(false)
        SimRuntime.updateIntMs(0)
        // Wait for a frame published after the reset, so the screens show the reset program.
        val seq = SimRuntime.frames.value.seq
        eventually("a new frame") { SimRuntime.frames.value.seq > seq + 1 }
    }

    fun tab(title: String) =
        rule.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    /** Clicks the node with this text, scrolled into view where it sits in a scrolling row or column. */
    fun click(text: String) {
        val node = rule.onNodeWithText(text)
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** The ticker runs in real time and the main looper only when idled: poll with short sleeps. */
    fun eventually(what: String = "condition", ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            rule.waitForIdle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "$what not met within $ms ms" }
            Thread.sleep(30)
        }
    }

    /** Sets the text of the field-th text field on screen, as typing would (without focusing it). */
    fun type(field: Int, value: String) {
        val node = rule.onAllNodes(hasSetTextAction())[field]
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(value)) }
    }

    fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitShown(text: String, substring: Boolean = false) = eventually("\"$text\" shown") { shown(text, substring) }

    /**
     * Holds a pointer on the node with this text for the block, then releases it. The test clock
     * moves 100 ms while the key is down, under a key's 300 ms repeat, unless the block advances it.
     */
    fun hold(text: String, block: () -> Unit = {}) {
        rule.waitForIdle()
        rule.mainClock.autoAdvance = false
        try {
            rule.onNodeWithText(text).performTouchInput { down(center) }
            rule.mainClock.advanceTimeBy(100)
            block()
            rule.onNodeWithText(text).performTouchInput { up() }
        } finally {
            rule.mainClock.autoAdvance = true
        }
        rule.waitForIdle()
    }
}
