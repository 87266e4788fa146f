package com.solrafen.phonecheckv2

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer

/**
 * The app's start where Robolectric is its host (not a test: surefire runs it only when named).
 * Starts the stand-in servers of stubs/, points the app's server setting at them, launches
 * MainActivity and prints what the screen shows; with -Duser.id=NNNN it logs in and prints the
 * menu. Run: mvn -q test -Dtest=AppStart -Duser.id=1234
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val server = StubServer().start()
        rule.activity.getSharedPreferences("ServerSettings", Context.MODE_PRIVATE).edit()
            .putString("report_server", server.url).putString("imei_server", server.url).commit()
        println("== phonecheckv2 (servers: ${server.url})")
        printScreen()
        System.getProperty("user.id")?.takeIf { it.isNotEmpty() }?.let { id ->
            rule.onNodeWithText("ユーザーID（4桁）").performTextInput(id)
            rule.onNodeWithText("ログイン").performClick()
            println("== after logging in as $id")
            printScreen()
        }
        server.stop()
    }

    private fun printScreen() {
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { node -> node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) } }
    }
}
