package com.jallerix.kangou

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun unregisteredPhoneShowsTheRegistrationFormAndNeedsAKey() {
        rule.onNodeWithText("会社のつなぎに入る").assertExists()
        rule.onNodeWithText("つなぐ").assertIsNotEnabled()
        rule.onNode(hasSetTextAction() and hasText("登録用の鍵")).performTextInput("KEY-1")
        rule.onNodeWithText("つなぐ").assertIsEnabled()
    }
}
