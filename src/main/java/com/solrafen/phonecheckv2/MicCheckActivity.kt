package com.solrafen.phonecheckv2

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme
import java.io.File

class MicCheckActivity : ComponentActivity() {

    private var mediaRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    private lateinit var audioFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else so onDestroy can always read this lateinit file.
        audioFile = File(cacheDir, "temp_mic.3gp")

        // Registered in onCreate because launchers must exist before the activity is started.
        val permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                launchContent()
            } else {
                Toast.makeText(this, "マイクの許可が必要です", Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        // When the permission is already held, the UI appears without a prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            launchContent()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun launchContent() {
        setContent {
            Phonecheckv2Theme {
                // Keyed on the activity so recompositions reuse the same lambda instances.
                val startRecording = remember(this@MicCheckActivity) {
                    {
                        // MediaRecorder requires this order: source, then format, then file and
                        // encoder, then prepare before start.
                        mediaRecorder = MediaRecorder().apply {
                            setAudioSource(MediaRecorder.AudioSource.MIC)
                            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                            setOutputFile(audioFile.absolutePath)
                            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                            prepare()
                            start()
                        }
                    }
                }
                val stopRecording = remember(this@MicCheckActivity) { {
                    // Nulling after release lets onDestroy skip this recorder.
                    mediaRecorder?.apply {
                        stop()
                        release()
                    }
                    mediaRecorder = null
                } }
                val playRecording = remember(this@MicCheckActivity) { {
                    mediaPlayer = MediaPlayer().apply {
                        setDataSource(audioFile.absolutePath)
                        prepare()
                        start()
                    }
                } }
                val stopPlayback = remember(this@MicCheckActivity) { {
                    mediaPlayer?.apply {
                        stop()
                        release()
                    }
                    mediaPlayer = null
                } }
                // This has no effect when no player exists.
                val clearOnCompletion: () -> Unit = remember(this@MicCheckActivity) { {
                    mediaPlayer?.setOnCompletionListener(null)
                } }

                MicCheckScreen(
                    audioFile,
                    startRecording,
                    stopRecording,
                    playRecording,
                    stopPlayback,
                    clearOnCompletion
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // These release whatever recorder or player is still held. The cached recording is then
        // deleted, so it never outlives this screen.
        mediaRecorder?.release()
        mediaPlayer?.release()
        if (audioFile.exists()) {
            audioFile.delete()
        }
    }
}
