/*
 * Drives each check screen under Robolectric. Every test launches one activity with launch, works
 * it through Compose touch input or Robolectric shadows, then reads the answer the screen stored
 * in the CheckResults preferences and checks whether the activity finished. tearDown calls
 * closeAll after each test so no screen carries into the next one, and tests that launch a screen
 * twice call it between the runs. The AutoCheck tests walk the check sequence by handing a faked
 * result back for each check it starts.
 */
package com.solrafen.phonecheckv2

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class ScreenHostsTest {
    /**
     * An empty rule hosts no content of its own; it attaches to whatever activity launch started,
     * so onRoot and onNodeWithText work only after a launch.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = closeAll()

    @Test
    fun touchCheckWritesTrueOnceEveryCellIsDraggedOver() {
        val activity = launch<TouchCheckActivity>()
        // All 15 rows, so every one of the 225 cells is passed over in a single gesture.
        dragRows(15)
        assertTrue(results().getBoolean("touch", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun touchCheckDoesNotCountTouchesPastTheFarEdgeAsCells() {
        val activity = launch<TouchCheckActivity>()
        // Every row but the last past the far edge, outside the grid, then one cell of the last row.
        dragRows(14) { cellH -> moveTo(Offset(1f, 14.5f * cellH)) }
        assertFalse(results().contains("touch"))
        assertFalse(activity.isFinishing)
    }

    /** One drag over the first [rows] rows of the 15 x 15 grid, half a cell past the far edge, then [end] before lifting. */
    private fun dragRows(rows: Int, end: TouchInjectionScope.(cellH: Float) -> Unit = {}) {
        rule.onRoot().performTouchInput {
            val cellW = width / 15f
            val cellH = height / 15f
            // The gesture starts inside the first cell and stays down for every row, so all moves
            // belong to one drag.
            down(Offset(1f, 1f))
            for (row in 0 until rows) {
                val y = (row + 0.5f) * cellH
                // Thirty-two points half a cell apart, from 0 to 15.5 cell widths, with the first
                // raised to 1 so it lies inside the root. With a width of 1500, cellW is 100 and
                // xs runs 1, 50, 100 … 1550, so each cell's centre is hit and the last two points
                // lie on and past the edge.
                val xs = (0..31).map { it * cellW / 2 }.map { it.coerceAtLeast(1f) }
                // Odd rows run backwards, so the step to the next row is a short vertical move
                // rather than a sweep back across the grid.
                for (x in if (row % 2 == 0) xs else xs.reversed()) moveTo(Offset(x, y))
            }
            end(cellH)
            up()
        }
        // Lets the screen handle the lift before the test reads the preferences.
        rule.waitForIdle()
    }

    @Test
    fun dotCheckCyclesTheColoursThenAsks() {
        val activity = launch<DotCheckActivity>()
        rule.onNodeWithText("✅ はい").assertDoesNotExist()
        // Advances the Compose test clock by 16 seconds of frame time, so the timed colour
        // sequence runs to its end without real waiting and the answer button appears.
        rule.mainClock.advanceTimeBy(16_000)
        rule.onNodeWithText("✅ はい").performClick()
        assertTrue(results().getBoolean("dot", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun simCheckShowsTheSubscriptionsAndWritesTheAnswer() {
        grant(Manifest.permission.READ_PHONE_STATE)
        // The SIM is ready and one active subscription is reported, with READ_PHONE_STATE granted
        // before launch.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_READY)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Test Mobile").setCountryIso("jp").buildSubscriptionInfo()
        )
        val activity = launch<SimCheckActivity>()
        rule.onNodeWithText("✅ SIMカードが挿入されています").assertExists()
        rule.onNodeWithText("キャリア名: Test Mobile", substring = true).assertExists()
        rule.onNodeWithText("いいえ").performClick()
        // The default is the opposite of the expected value, so a key that was never written fails
        // the check; the other answer checks follow the same pattern.
        assertFalse(results().getBoolean("sim", true))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun receiverCheckPlaysOnTheEarpieceUntilAnswered() {
        val sound = Uri.parse("android.resource://${app.packageName}/${R.raw.test_sound}")
        // Registers a 1000 ms clip with no preparation delay for the raw sound's URI, which
        // Robolectric's media player looks up when that source is set.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(1000, 0))
        val audio = app.getSystemService(AudioManager::class.java)
        val activity = launch<ReceiverCheckActivity>()
        // In-communication mode with the speakerphone off is the earpiece route. After the answer,
        // the mode must be back to normal.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
        rule.onNodeWithText("はい").performClick()
        assertTrue(results().getBoolean("receiver", false))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun surveySavesTheAnswersAndOpensTheSummary() {
        val activity = launch<SurveyCheckActivity>()
        // Four normal answers reach the IMEI page. Choosing Wi-Fi only there leaves network_block
        // as "-", and two more answers finish the survey.
        repeat(4) { rule.onNodeWithText("✅ 正常").performClick() }
        rule.onNodeWithText("Wi-Fiのみ端末").performClick()
        rule.onNodeWithText("🔺 動作異常/非対応").performClick()
        rule.onNodeWithText("⭕ 未チェック").performClick()
        val survey = prefs("SurveyResults")
        assertEquals("✅ 正常", survey.getString("modification", null))
        assertEquals("-", survey.getString("network_block", null))
        assertEquals("Wi-Fiのみ端末", survey.getString("imei", null))
        assertEquals("🔺 動作異常/非対応", survey.getString("charging_port", null))
        assertEquals("⭕ 未チェック", survey.getString("biometric", null))
        // nextStartedActivity reads the intent the survey started, without running that activity.
        assertEquals(CheckSummaryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun exteriorScratchSavesTheMarkedImageOrDeletesIt() {
        val file = picture("scratch_result.png")
        var activity = launch<ExteriorScratchActivity>()
        rule.onNodeWithText("外装あり").performClick()
        assertEquals("少なくとも1箇所タップしてください", ShadowToast.getTextOfLatestToast())
        // A tap is required first, so nothing is stored and the screen stays open.
        assertFalse(results().contains("exterior") || activity.isFinishing)

        // One tap at the centre marks a spot, after which the same button writes the PNG.
        rule.onRoot().performTouchInput { click(center) }
        rule.onNodeWithText("外装あり").performClick()
        assertTrue(file.exists())
        assertFalse(results().getBoolean("exterior", true))
        assertTrue(activity.isFinishing)

        // The second run needs a fresh activity; it must delete the file the first run wrote.
        closeAll()
        activity = launch<ExteriorScratchActivity>()
        rule.onNodeWithText("外装なし").performClick()
        assertFalse(file.exists())
        assertTrue(results().getBoolean("exterior", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun screenScratchSavesTheMarkedImageOrDeletesIt() {
        val file = picture("screen_result.png")
        launch<ScreenScratchActivity>()
        rule.onRoot().performTouchInput { click(center) }
        rule.onNodeWithText("画面傷あり").performClick()
        assertTrue(file.exists())
        assertFalse(results().getBoolean("screen", true))

        closeAll()
        launch<ScreenScratchActivity>()
        rule.onNodeWithText("画面傷なし").performClick()
        assertFalse(file.exists())
        assertTrue(results().getBoolean("screen", false))
    }

    @Test
    fun flashlightCheckTurnsTheTorchOnThenOff() {
        val cameraManager = app.getSystemService(CameraManager::class.java)
        // Adds camera "0" with a flash unit to the shadow camera manager, so the screen has a
        // torch to switch.
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameraManager).addCamera("0", flash)
        val activity = launch<FlashlightCheckActivity>()
        // Lets work posted during start-up run before the shadow's torch state is read.
        rule.waitForIdle()
        assertTrue(shadowOf(cameraManager).getTorchMode("0"))
        rule.onNodeWithText("はい").performClick()
        assertFalse(shadowOf(cameraManager).getTorchMode("0"))
        assertTrue(results().getBoolean("flash", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deviceInfoShowsStorageAndWritesTheAnswer() {
        grant(Manifest.permission.READ_PHONE_STATE)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // Robolectric's StatFs uses 4096-byte blocks, so 30,000,000 blocks total 122,880,000,000
        // bytes, about 122.9 GB. The screen is expected to label that as a 128GB device.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 30_000_000, 10_000_000, 10_000_000)
        val activity = launch<DeviceInfoActivity>()
        rule.onNodeWithText("ストレージ: ~128GB端末", substring = true).assertExists()
        rule.onNodeWithText("はい").performClick()
        assertTrue(results().getBoolean("deviceinfo", false))
        assertTrue(activity.isFinishing)
        assertTrue(prefs("DeviceInfo").contains("brand"))
    }

    @Test
    fun autoCheckStartsEveryCheckInOrderWithTheSummaryLast() {
        val activity = launch<AutoCheckActivity>()
        val started = mutableListOf<String>()
        // Each pass takes the next check started for a result and hands RESULT_OK back, which
        // makes AutoCheck start the following one. The loop ends once AutoCheck finishes after the
        // summary.
        while (!activity.isFinishing) {
            val next = shadowOf(activity).nextStartedActivityForResult
            // shortClassName is relative to the package, as in ".SpeakerCheckActivity", so the dot
            // is dropped.
            started += next.intent.component!!.shortClassName.removePrefix(".")
            shadowOf(activity).receiveResult(next.intent, android.app.Activity.RESULT_OK, null)
        }
        assertEquals(19, started.size)
        assertEquals(listOf("ExteriorScratchActivity", "ScreenScratchActivity", "SpeakerCheckActivity"), started.take(3))
        assertEquals(listOf("DeviceInfoActivity", "SurveyCheckActivity", "CheckSummaryActivity"), started.takeLast(3))
    }

    @Test
    fun autoCheckRecreatedWhileACheckRunsGoesOnToTheNextCheck() {
        // The first check started is the exterior scratch screen; its intent is kept to answer the
        // recreated instance.
        val first = shadowOf(launch<AutoCheckActivity>()).nextStartedActivityForResult
        val activity = recreate<AutoCheckActivity>()
        // The recreated instance must not start a check of its own while the first one is still
        // pending.
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
        shadowOf(activity).receiveResult(first.intent, android.app.Activity.RESULT_OK, null)
        val next = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScreenScratchActivity::class.java.name, next.intent.component?.className)
        // nextStartedActivityForResult consumes what it returns, so null here means the result
        // started exactly one check.
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    }
}
