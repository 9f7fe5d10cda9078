package com.ralrano.sim

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun tab(title: String) {
        rule.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    }

    @Test
    fun startsAndOpensEachTab() {
        assertEquals(App::class.java, rule.activity.application.javaClass)
        assertEquals("PLC200 仿真", rule.activity.getString(R.string.app_name))
        tab("接线")
        rule.onNodeWithText("电气接线与信号流向").assertExists()
        tab("电机")
        rule.onNodeWithText("运行参数").assertExists()
        tab("监控")
        rule.onNodeWithText("PLC 状态").assertExists()
        tab("变频器")
        rule.onNodeWithText("端子状态").assertExists()
    }
}
