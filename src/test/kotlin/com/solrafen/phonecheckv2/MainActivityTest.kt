/*
 * Logs in through MainActivity's ID field and checks that a four-character ID is saved under
 * user_number in LoginPrefs and opens the menu, that a three-character one saves nothing and shows
 * no menu, and that menu rows and the header icon start their activities.
 */
package com.solrafen.phonecheckv2

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun logIn(id: String) {
        rule.onNodeWithText("ユーザーID（4桁）").performTextInput(id)
        rule.onNodeWithText("ログイン").performClick()
    }

    /**
     * Class name of the next activity started from MainActivity, or null when none was started.
     */
    private fun nextStarted() = shadowOf(rule.activity).nextStartedActivity?.component?.className

    @Test
    fun fourCharacterIdIsStoredAndTheMenuShows() {
        logIn("1234")
        assertEquals("1234", rule.activity.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).getString("user_number", null))
        rule.onNodeWithText("20. ファクトリーリセット").assertExists()
    }

    @Test
    fun threeCharacterIdDoesNothing() {
        logIn("123")
        assertNull(rule.activity.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).getString("user_number", null))
        rule.onNodeWithText("1. 全自動チェック").assertDoesNotExist()
    }

    @Test
    fun menuRowsAndHeaderStartTheirActivities() {
        logIn("1234")
        // performScrollTo brings rows below the visible area into view before the click; each
        // click is checked against the activity it should start.
        rule.onNodeWithText("19. 検品レポート").performScrollTo().performClick()
        assertEquals(CheckSummaryActivity::class.java.name, nextStarted())
        rule.onNodeWithText("🔍").performScrollTo().performClick()
        assertEquals(AboutActivity::class.java.name, nextStarted())
    }
}
