/*
 * Shows a screen that checks that the power, volume-up and volume-down keys are each detected. The
 * activity passes key presses to callback properties, which the composable fills with setters for
 * its three flags. When all three flags are true, the activity stores true under "key" in the
 * "CheckResults" preferences and finishes. The first onStop also counts as a power press.
 */
package com.solrafen.phonecheckv2

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme

class KeyCheckActivity : ComponentActivity() {
    /**
     * These stay null until the first composition calls onCallbacksReady. Any press before then is
     * consumed but has no effect.
     */
    var onPowerKeyDetected: (() -> Unit)? = null
    var onVolumeUpDetected: (() -> Unit)? = null
    var onVolumeDownDetected: (() -> Unit)? = null

    /**
     * This is never reset, so only the first stop in this activity's lifetime counts as a power
     * press.
     */
    private var powerPressedFlag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Phonecheckv2Theme {
                // The result is saved before finish(), so it is stored even though this screen
                // closes right away.
                KeyCheckScreen(
                    onAllKeysChecked = {
                        val prefs = getSharedPreferences("CheckResults", MODE_PRIVATE)
                        prefs.edit().putBoolean("key", true).apply()
                        finish()
                    },
                    onCallbacksReady = { onPower, onVolUp, onVolDown ->
                        this.onPowerKeyDetected = onPower
                        this.onVolumeUpDetected = onVolUp
                        this.onVolumeDownDetected = onVolDown
                    }
                )
            }
        }
    }

    /**
     * The three checked keys return true, which marks them handled instead of passing them to
     * super. Every other key gets the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_POWER -> {
                onPowerKeyDetected?.invoke()
                true
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                onVolumeUpDetected?.invoke()
                true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                onVolumeDownDetected?.invoke()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    // The first time the activity stops, it is counted as a power key press.
    override fun onStop() {
        super.onStop()
        // The flag is set even if the callback is still null, so a stop before the first
        // composition uses up this one-time power press.
        if (!powerPressedFlag) {
            powerPressedFlag = true
            runOnUiThread {
                onPowerKeyDetected?.invoke()
            }
        }
    }


}

@Composable
fun KeyCheckScreen(
    onAllKeysChecked: () -> Unit,
    onCallbacksReady: ((() -> Unit), (() -> Unit), (() -> Unit)) -> Unit
) {
    // These flags only ever go from false to true. They start over as false if the activity is
    // recreated.
    var powerPressed by remember { mutableStateOf(false) }
    var volumeUpPressed by remember { mutableStateOf(false) }
    var volumeDownPressed by remember { mutableStateOf(false) }

    // The effect restarts whenever a flag changes. For example, after power and volume-up, a
    // volume-down press makes all three true, and onAllKeysChecked runs.
    LaunchedEffect(powerPressed, volumeUpPressed, volumeDownPressed) {
        if (powerPressed && volumeUpPressed && volumeDownPressed) {
            onAllKeysChecked()
        }
    }

    // Hands the key setters to the activity on every composition.
    onCallbacksReady(
        { powerPressed = true },
        { volumeUpPressed = true },
        { volumeDownPressed = true }
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The three status lines reread the flags on each recomposition, so each one switches its
        // mark as soon as its key is detected.
        Text("実体キー（電源＆音量）チェック")
        Text("電源ボタン: ${if (powerPressed) "✅ OK" else "❌ 未検出"}")
        Text("音量アップ: ${if (volumeUpPressed) "✅ OK" else "❌ 未検出"}")
        Text("音量ダウン: ${if (!volumeDownPressed) "❌ 未検出" else "✅ OK"}")
    }

}
