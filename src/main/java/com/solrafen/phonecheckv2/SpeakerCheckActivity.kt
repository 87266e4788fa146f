/*
 * Plays a test sound on request and records the tester's yes or no; saveResult writes the answer
 * and closes the screen, and onDestroy frees whatever player is left.
 */
package com.solrafen.phonecheckv2

import android.media.MediaPlayer
import android.os.Bundle
import android.widget.Button
import androidx.activity.ComponentActivity

/**
 * The one View screen: btn_speaker_check plays raw/test_sound on the loudspeaker, and btn_yes or
 * btn_no writes the answer under "speaker" in "CheckResults".
 */
class SpeakerCheckActivity : ComponentActivity() {
    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speaker_check)

        findViewById<Button>(R.id.btn_speaker_check).setOnClickListener {
            // Releasing the previous player first means repeated taps leave at most one player
            // alive; if create returns null, nothing plays.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(this, R.raw.test_sound)?.apply { start() }
        }
        findViewById<Button>(R.id.btn_yes).setOnClickListener { saveResult(true) }
        findViewById<Button>(R.id.btn_no).setOnClickListener { saveResult(false) }
    }

    private fun saveResult(result: Boolean) {
        getSharedPreferences("CheckResults", MODE_PRIVATE).edit().putBoolean("speaker", result).apply()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
