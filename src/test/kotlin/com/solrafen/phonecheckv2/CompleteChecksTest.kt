/*
 * Exercises several check screens under Robolectric one test at a time, launching the activity,
 * acting on it through Compose nodes, key events, added sensors or lifecycle moves, then asserting
 * what the stored results hold and whether the activity is finishing. DeviceRecorder tightens
 * MediaRecorder so one test can prove the microphone check never stops a released recorder.
 */
package com.solrafen.phonecheckv2

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.media.MediaRecorder
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class CompleteChecksTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = closeAll()

    @Test
    fun aboutSiteLinkOpensTheSite() {
        val activity = launch<AboutActivity>()
        rule.onNodeWithText("公式サイト", substring = true).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.sample-shop.example/", intent.dataString)
    }

    @Test
    fun keyCheckNeedsAllThreeKeys() {
        val activity = launch<KeyCheckActivity>()
        rule.waitForIdle()
        // Volume up and down alone must leave no key result and keep the screen open; only the
        // power key completes it.
        for (key in listOf(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN)) {
            activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
        }
        rule.waitForIdle()
        assertFalse(results().contains("key") || activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_POWER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER))
        rule.waitForIdle()
        assertTrue(results().getBoolean("key", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun micCheckRecordsPlaysBackAndWritesTheAnswer() {
        grant(Manifest.permission.RECORD_AUDIO)
        // A 1000 ms duration gives the recorded clip a length for playback; the listener counts
        // every player created.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        var players = 0
        ShadowMediaPlayer.setCreateListener { _, _ -> players++ }
        val activity = launch<MicCheckActivity>()
        rule.onNodeWithText("録音中", substring = true).assertExists()
        waitSeconds(6)
        rule.waitForIdle()
        waitSeconds(2)
        // Exactly one player must exist after the recording and playback waits.
        assertEquals(1, players)
        rule.onNodeWithText("OK！").performClick()
        assertTrue(results().getBoolean("mic", false))
        assertTrue(activity.isFinishing)
    }

    /** A device's recorder refuses stop() once released; Robolectric's shadow lets it pass. */
    @Implements(MediaRecorder::class)
    class DeviceRecorder : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            // Throws instead of passing, so any stop() after release() fails the test that
            // installs this shadow.
            check(state != ShadowMediaRecorder.STATE_RELEASED) { "stop() after release()" }
            super.stop()
        }
    }

    @Test
    @Config(shadows = [DeviceRecorder::class])
    fun micCheckClosedWhileRecordingTouchesNoReleasedRecorder() {
        grant(Manifest.permission.RECORD_AUDIO)
        launch<MicCheckActivity>()
        rule.onNodeWithText("録音中", substring = true).assertExists()
        // The activity is closed mid-recording, then waitSeconds(6) runs past the recording's end;
        // the test fails if anything then stops the released recorder.
        closeAll()
        waitSeconds(6)
    }

    @Test
    fun micCheckWithoutPermissionSaysSoAndFinishes() {
        val activity = launch<MicCheckActivity>()
        deny(activity)
        assertEquals("マイクの許可が必要です", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun accelCheckWritesTrueOnAShakeAndFalseWhenNoMotionComes() {
        val accel = addSensor(Sensor.TYPE_ACCELEROMETER)
        launch<AccelCheckActivity>()
        // A z value of 20 is taken as a shake; the idle run then expects false and a finishing
        // activity after 5 s without readings.
        send(accel, 0f, 0f, 20f)
        assertTrue(results().getBoolean("accel", false))

        closeAll()
        val idle = launch<AccelCheckActivity>()
        waitSeconds(5)
        assertFalse(results().getBoolean("accel", true))
        assertTrue(idle.isFinishing)
    }

    @Test
    fun accelCheckKeepsTheResultFoundAfterARotation() {
        val accel = addSensor(Sensor.TYPE_ACCELEROMETER)
        launch<AccelCheckActivity>()
        // The reading arrives only after recreation, and the 5 s wait then checks that no timeout
        // from before the recreation overwrites the true.
        recreate<AccelCheckActivity>()
        send(accel, 0f, 0f, 20f)
        waitSeconds(5)
        assertTrue(results().getBoolean("accel", false))
    }

    @Test
    fun factoryResetGuideRefreshesOnReturnAndOpensTheSettings() {
        val activity = launch<FactoryResetActivity>()
        rule.onNodeWithText("⚠️ 検品レポートはまだ送信されていません").assertExists()
        // report_sent is written while the screen is open, and only the move through STARTED to
        // RESUMED is expected to show the sent status and clear shouldRefresh.
        results().edit().putBoolean("report_sent", true).commit()
        scenarios.last().moveToState(Lifecycle.State.STARTED)
        scenarios.last().moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("✅ 検品レポートは送信済みです").assertExists()
        assertFalse(FactoryResetTrigger.shouldRefresh.value)
        rule.onNodeWithText("設定画面を開く").performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
