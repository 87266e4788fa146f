/*
 * Checks the earpiece by playing a looping sound on the voice-call path and asking the user
 * whether it can be heard. onCreate switches the audio mode and starts the player before the UI is
 * set. The yes/no buttons report through one callback. stopSound releases the player and restores
 * normal audio mode, both when the user answers and in onDestroy.
 */
package com.solrafen.phonecheckv2

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme

/**
 * Plays raw/test_sound through the earpiece (the voice-call route, speakerphone off) while the
 * question shows; the answer is written under "receiver" in "CheckResults".
 */
class ReceiverCheckActivity : ComponentActivity() {
    /**
     * Holds the player from onCreate until stopSound runs. It is null afterwards, so a repeated
     * stopSound skips the player.
     */
    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Communication mode with speakerphone off sends voice-usage audio to the earpiece instead
        // of the loudspeaker.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = false
        mediaPlayer = MediaPlayer().apply {
            // Audio attributes only take effect when they are set before prepare.
            setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build()
            )
            setDataSource(
                this@ReceiverCheckActivity,
                Uri.parse("android.resource://$packageName/${R.raw.test_sound}")
            )
            isLooping = true
            // Prepares synchronously; start on an unprepared player would throw.
            prepare()
            start()
        }
        setContent {
            Phonecheckv2Theme {
                // The answer is stored first, then the sound stops and the activity closes.
                // onDestroy's later stopSound then only resets the mode again.
                ReceiverCheckScreen(onResult = { result ->
                    getSharedPreferences("CheckResults", MODE_PRIVATE).edit()
                        .putBoolean("receiver", result).apply()
                    stopSound()
                    finish()
                })
            }
        }
    }

    /**
     * Stop comes before release, and the reference is cleared so the next call does not touch a
     * released player.
     */
    private fun stopSound() {
        mediaPlayer?.apply {
            stop()
            release()
        }
        mediaPlayer = null
        (getSystemService(AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_NORMAL
    }

    /**
     * Also covers leaving without answering, for example with Back, so the loop stops when the
     * activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopSound()
    }
}

@Composable
fun ReceiverCheckScreen(onResult: (Boolean) -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("レシーバー（通話スピーカー）から音が聞こえますか？")
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // "はい" reports true (heard) and "いいえ" reports false.
            Button(onClick = { onResult(true) }) { Text("はい") }
            Button(onClick = { onResult(false) }) { Text("いいえ") }
        }
    }
}
