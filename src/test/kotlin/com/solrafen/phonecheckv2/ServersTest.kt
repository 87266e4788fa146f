/*
 * Runs the screens that reach a server against local HTTP servers. StubServer stands in for the
 * report and IMEI servers, and htmlPage answers every call with a 200 HTML page to give a reply
 * that isn't JSON. pointAt stores one base URL as both report_server and imei_server before
 * launch, so each test picks the server the app reaches. Replies arrive off the test thread, so
 * outcomes are awaited with waitUntil on the text or toast that marks them. JUnit builds a new
 * instance per test, so each test gets fresh servers and an empty report store.
 */
package com.solrafen.phonecheckv2

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class ServersTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val server = StubServer().start()

    /** Answers every call with a success status and an HTML page, not JSON. */
    private val htmlPage = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val html = "<html>error</html>".toByteArray()
            ex.sendResponseHeaders(200, html.size.toLong())
            ex.responseBody.use { it.write(html) }
        }
        start()
    }

    @After
    fun tearDown() {
        closeAll()
        server.stop()
        htmlPage.stop(0)
    }

    /**
     * commit returns only after the write, so the value is in place before the activity is
     * launched.
     */
    private fun pointAt(url: String) =
        prefs("ServerSettings").edit().putString("report_server", url).putString("imei_server", url).commit()

    /**
     * fetchSemanticsNodes asserts nothing, so this can be polled inside waitUntil.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Opens the survey and answers the four questions before the IMEI page. */
    private fun openImeiPage() {
        launch<SurveyCheckActivity>()
        repeat(4) { rule.onNodeWithText("✅ 正常").performClick() }
    }

    @Test
    fun imeiLookupShowsTheCarriersAnswersAndSavesThem() {
        pointAt(server.url)
        openImeiPage()
        // Fourteen digits keep the lookup button disabled; appending "5" makes 15 digits and
        // enables it.
        rule.onNodeWithText("IMEI").performTextInput("35345678901234")
        rule.onNodeWithText("IMEIを確認").assertIsNotEnabled()
        rule.onNodeWithText("IMEI").performTextInput("5")
        rule.onNodeWithText("IMEIを確認").assertIsEnabled().performClick()
        rule.waitUntil(10_000) { shows("DoCoMo: ○") }
        rule.onNodeWithText("次へ").performClick()
        repeat(2) { rule.onNodeWithText("✅ 正常").performClick() }
        val survey = prefs("SurveyResults")
        // The lookup's marks are saved in the form carrier:mark joined by slashes, alongside the
        // IMEI that was typed.
        assertEquals("DoCoMo:○/SoftBank:-/au:-/楽天:-", survey.getString("network_block", null))
        assertEquals("353456789012345", survey.getString("imei", null))
    }

    @Test
    fun imeiLookupWithoutAServerShowsACommunicationErrorAndSavesNoEarlierLookup() {
        // Earlier survey values are seeded; they must be gone after a lookup that never reaches a
        // server.
        prefs("SurveyResults").edit().putString("network_block", "DoCoMo:×").putString("imei", "356789012345678").commit()
        // A server started and then stopped yields a URL on which nothing listens, so the
        // connection fails.
        pointAt(StubServer().start().apply { stop() }.url)
        openImeiPage()
        rule.onNodeWithText("IMEI").performTextInput("353456789012345")
        rule.onNodeWithText("IMEIを確認").performClick()
        rule.waitUntil(10_000) { shows("通信エラー") }
        rule.onNodeWithText("次へ").performClick()
        repeat(2) { rule.onNodeWithText("✅ 正常").performClick() }
        val survey = prefs("SurveyResults")
        assertFalse(survey.contains("network_block") || survey.contains("imei"))
        assertEquals("✅ 正常", survey.getString("biometric", null))
    }

    @Test
    fun imeiLookupAnsweredWithAPageThatIsNotJsonShowsAFailure() {
        pointAt("http://127.0.0.1:${htmlPage.address.port}")
        openImeiPage()
        rule.onNodeWithText("IMEI").performTextInput("353456789012345")
        rule.onNodeWithText("IMEIを確認").performClick()
        rule.waitUntil(10_000) { shows("取得失敗") }
    }

    @Test
    fun summarySendsTheReportAndBothImagesUnderOneCase() {
        pointAt(server.url)
        prefs("LoginPrefs").edit().putString("user_number", "1234").commit()
        // The summary draws on the login number, the check results and the survey answers, and two
        // pictures with distinct bytes are written so each upload can be matched.
        results().edit().putBoolean("exterior", false).putBoolean("screen", false).putBoolean("speaker", true).commit()
        prefs("SurveyResults").edit().putString("modification", "✅ 正常").commit()
        picture("scratch_result.png").writeBytes(byteArrayOf(1, 2, 3))
        picture("screen_result.png").writeBytes(byteArrayOf(4, 5))

        launch<CheckSummaryActivity>()
        rule.onNodeWithText("送信").performClick()
        rule.waitUntil(10_000) { shows("✅ 送信済み") }
        // The report is checked only once both images have arrived, which need not coincide with
        // the sent mark appearing.
        rule.waitUntil(10_000) { server.reports.values.singleOrNull()?.images?.size == 2 }

        // single() requires exactly one report, so both images were filed under the same case
        // number.
        val report = server.reports.values.single()
        assertEquals("1234", report.json.getString("user_number"))
        assertTrue(report.json.getJSONObject("check_results").getBoolean("speaker"))
        assertEquals("✅ 正常", report.json.getJSONObject("survey_results").getString("modification"))
        assertArrayEquals(byteArrayOf(1, 2, 3), report.images["scratch_result.png"])
        assertArrayEquals(byteArrayOf(4, 5), report.images["screen_result.png"])
        assertTrue(results().getBoolean("report_sent", false))
    }

    @Test
    fun summaryAnsweredWithAPageThatIsNotJsonSaysTheSendFailed() {
        pointAt("http://127.0.0.1:${htmlPage.address.port}")
        prefs("LoginPrefs").edit().putString("user_number", "1234").commit()
        results().edit().putBoolean("speaker", true).commit()
        prefs("SurveyResults").edit().putString("modification", "✅ 正常").commit()
        launch<CheckSummaryActivity>()
        rule.onNodeWithText("送信").performClick()
        // The toast is posted to the main looper, so each poll idles it before reading the latest
        // toast.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle().let { ShadowToast.getTextOfLatestToast() == "送信に失敗しました" } }
        assertFalse(results().getBoolean("report_sent", false))
    }

    @Test
    fun summaryWithoutALoginSendsNothingAndBackReturnsToTheMenu() {
        pointAt(server.url)
        results().edit().putBoolean("speaker", true).commit()
        prefs("SurveyResults").edit().putString("modification", "✅ 正常").commit()

        val activity = launch<CheckSummaryActivity>()
        rule.onNodeWithText("送信").performClick()
        assertEquals("ユーザー情報が見つかりません", ShadowToast.getTextOfLatestToast())
        assertTrue(server.reports.isEmpty())

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
