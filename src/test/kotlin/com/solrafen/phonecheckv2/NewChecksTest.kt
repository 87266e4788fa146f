/*
 * Covers the speaker, vibration, gyroscope, light and Wi-Fi checks under Robolectric, feeding each
 * its input through shadows or added sensors and asserting the stored result and that the screen
 * closes. Several tests run a success case and then, after closeAll, a second launch for the
 * failure case in the same test.
 */
package com.solrafen.phonecheckv2

import android.hardware.Sensor
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Vibrator
import android.widget.Button
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(AndroidJUnit4::class)
class NewChecksTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = closeAll()

    @Test
    fun speakerCheckPlaysTheSoundAndWritesTheAnswer() {
        // The media info gives the test sound a 1000 ms length; each created player is collected
        // so the test can demand exactly one, and that it is playing.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val activity = launch<SpeakerCheckActivity>()
        activity.findViewById<Button>(R.id.btn_speaker_check).performClick()
        assertTrue(players.single().isPlaying)
        activity.findViewById<Button>(R.id.btn_yes).performClick()
        assertTrue(results().getBoolean("speaker", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun vibrationCheckVibratesThenWritesTheAnswer() {
        val activity = launch<VibrationCheckActivity>()
        // The vibration starts in onCreate, so it is checked right after launch, before any tap.
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        rule.onNodeWithText("はい").performClick()
        assertTrue(results().getBoolean("vibration", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun gyroCheckWritesTrueOnRotationAndFalseWhenNoneComes() {
        val gyro = addSensor(Sensor.TYPE_GYROSCOPE)
        val activity = launch<GyroCheckActivity>()
        // 0.1 rad/s stays under the 1 rad/s threshold and stores nothing; 2.5 on Y passes it.
        send(gyro, 0.1f, 0f, 0f)
        assertFalse(results().contains("gyro"))
        send(gyro, 0f, 2.5f, 0f)
        assertTrue(results().getBoolean("gyro", false))
        // A detection closes the screen only after its 3 s display.
        waitSeconds(3)
        assertTrue(activity.isFinishing)

        closeAll()
        val idle = launch<GyroCheckActivity>()
        waitSeconds(5)
        assertFalse(results().getBoolean("gyro", true))
        assertTrue(idle.isFinishing)
    }

    @Test
    fun gyroCheckKeepsTheResultFoundAfterARotation() {
        val gyro = addSensor(Sensor.TYPE_GYROSCOPE)
        launch<GyroCheckActivity>()
        recreate<GyroCheckActivity>()
        send(gyro, 0f, 2.5f, 0f)
        waitSeconds(5)
        assertTrue(results().getBoolean("gyro", false))
    }

    @Test
    fun lightCheckWritesTrueOnAChangeOfLight() {
        val light = addSensor(Sensor.TYPE_LIGHT)
        launch<LightCheckActivity>()
        // 100 becomes the baseline, 105 differs by 5 and is ignored, 300 differs by 200 and passes
        // the 10 lx threshold.
        send(light, 100f)
        send(light, 105f)
        assertFalse(results().contains("light"))
        send(light, 300f)
        assertTrue(results().getBoolean("light", false))
    }

    @Test
    fun lightCheckWithoutTheSensorSaysSoAndWritesFalse() {
        // No light sensor is added here, so only the timeout can end the check.
        val activity = launch<LightCheckActivity>()
        rule.onNodeWithText("この端末はこのセンサーに対応していません").assertExists()
        waitSeconds(5)
        assertFalse(results().getBoolean("light", true))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wifiCheckShowsTheNetworkAndWritesWhetherWifiIsOn() {
        val wifi = app.getSystemService(WifiManager::class.java)
        wifi.isWifiEnabled = true
        // The SSID is set with surrounding quotes, as the platform reports it, to check they are
        // stripped on screen.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("\"ShopNet\"") })
        launch<WifiCheckActivity>()
        rule.onNodeWithText("接続中のネットワーク: ShopNet").assertExists()
        rule.onNodeWithText("次へ進む").performClick()
        assertTrue(results().getBoolean("wifi", false))

        closeAll()
        // Wi-Fi is switched off before the second launch, and the OFF text and a stored false are
        // expected.
        wifi.isWifiEnabled = false
        launch<WifiCheckActivity>()
        rule.onNodeWithText("❌ Wi-FiはOFFです").assertExists()
        rule.onNodeWithText("次へ進む").performClick()
        assertFalse(results().getBoolean("wifi", true))
    }
}
