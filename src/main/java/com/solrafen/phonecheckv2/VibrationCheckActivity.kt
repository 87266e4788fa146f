/*
 * Asks the tester whether the device vibrated: onCreate starts a one-second vibration at the
 * default strength before drawing the screen, and the screen's two buttons pass true or false to a
 * callback that stores the answer and closes the activity. VibrationCheckScreen holds no state; it
 * only reports which button was pressed.
 */
package com.solrafen.phonecheckv2

import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme

/**
 * Vibrates once when shown, then writes the answer under "vibration" in "CheckResults".
 */
class VibrationCheckActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // Runs in onCreate, so a recreated activity vibrates again.
        vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE))
        setContent {
            Phonecheckv2Theme {
                // The key and the preferences file live here rather than in the composable, which
                // only reports the choice.
                VibrationCheckScreen(onResult = { result ->
                    getSharedPreferences("CheckResults", MODE_PRIVATE).edit()
                        .putBoolean("vibration", result).apply()
                    finish()
                })
            }
        }
    }
}

@Composable
fun VibrationCheckScreen(onResult: (Boolean) -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("バイブレーションチェック")
        Text("端末は振動しましたか？")
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Button(onClick = { onResult(true) }) { Text("はい") }
            Button(onClick = { onResult(false) }) { Text("いいえ") }
        }
    }
}
