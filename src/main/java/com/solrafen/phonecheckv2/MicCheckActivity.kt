/*
 * Runs a microphone check. Once RECORD_AUDIO is granted, the activity sets Compose content whose
 * screen records five seconds into a cache file, plays it back and asks the user whether it
 * sounded right. The activity owns the recorder and the file, and it passes the screen lambdas
 * that act on them, while the screen drives the timing through its own state. The answer is saved
 * as a boolean under "mic" in "CheckResults", and then the activity finishes.
 */
package com.solrafen.phonecheckv2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme
import java.io.File
import kotlinx.coroutines.awaitCancellation

class MicCheckActivity : ComponentActivity() {

    /**
     * Null whenever nothing is recording; stopRecording and onDestroy both test it before touching
     * the recorder.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    private lateinit var audioFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fixed name in the cache directory, so each run overwrites the previous recording; it
        // must be set before launchContent, which reads it.
        audioFile = File(cacheDir, "temp_mic.3gp")

        // Registered in onCreate because activity result callbacks must be registered before the
        // activity starts; a denial shows a toast and closes the check.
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

        // Content is set only on this granted path or in the callback above, so recording never
        // begins without the permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            launchContent()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun launchContent() {
        setContent {
            Phonecheckv2Theme {
                // Keyed on the activity, each lambda is built once and keeps the same identity
                // across recompositions.
                val startRecording = remember(this@MicCheckActivity) {
                    {
                        // MediaRecorder requires this order: source, then format, then file and
                        // encoder, then prepare before start; any other order throws
                        // IllegalStateException.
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
                    mediaRecorder?.apply {
                        stop()
                        release()
                    }
                    // Clearing the field keeps onDestroy from releasing the same recorder a second
                    // time.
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

    /**
     * Releases whatever recorder or player is still held, for example when the screen closes
     * mid-recording, then deletes the temporary recording.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaRecorder?.release()
        mediaPlayer?.release()
        if (audioFile.exists()) {
            audioFile.delete()
        }
    }
}

/**
 * マイクのチェック画面。
 */
@Composable
fun MicCheckScreen(
    audioFile: File,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onPlay: () -> Unit,
    onStopPlay: () -> Unit,
    onPlaybackComplete: () -> Unit
) {
    // 各種状態
    val context = LocalContext.current
    // レコーディング中フラグ
    var isRecording by remember { mutableStateOf(false) }
    // カウントダウン
    var countdown by remember { mutableStateOf(5) }
    // プレイバック中（自動再生）フラグ
    var isPlaying by remember { mutableStateOf(false) }
    // ユーザー結果登録プロンプト表示フラグ
    var showResultPrompt by remember { mutableStateOf(false) }

    // レコーディング開始～
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition; recording starts before the flag is set,
        // so the countdown text appears only after the recorder is running.
        onStartRecording()
        isRecording = true
        val timer = object : CountDownTimer(5000L, 1000L) {
            // カウントダウンメッセージ
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates: a tick with 3400 ms left shows 3, so the display
                // falls from its initial 5 to 4 as soon as the first tick arrives below 5000 ms.
                countdown = (millisUntilFinished / 1000).toInt()
            }
            // 完了時
            override fun onFinish() {
                // レコーディング停止
                onStopRecording()
                // The recorder is stopped before playback is requested, so the file is complete
                // when the player opens it.
                isRecording = false
                // Setting this to true starts the one player, in the playback effect keyed on isPlaying.
                isPlaying = true
            }
        }.start()
        // The timer ends with the screen, so it never stops a recorder that onDestroy released.
        try { awaitCancellation() } finally { timer.cancel() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("マイクチェック（録音 → 自動再生）")

        // Only one status line shows, because onFinish clears isRecording before it sets
        // isPlaying.
        if (isRecording) {
            Text("録音中... $countdown 秒")
        }
        if (!isRecording && isPlaying) {
            Text("再生中...")
        }

        // Both answers write the same key with apply, which saves in the background, then finish
        // the activity if the context is one; otherwise the screen stays open.
        if (showResultPrompt) {
            Text("録音は正常に再生されましたか？")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    val sharedPreferences =
                        context.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
                    sharedPreferences.edit().putBoolean("mic", true).apply()
                    (context as? ComponentActivity)?.finish()
                }) { Text("OK！") }
                Button(onClick = {
                    val sharedPreferences =
                        context.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
                    sharedPreferences.edit().putBoolean("mic", false).apply()
                    (context as? ComponentActivity)?.finish()
                }) { Text("NG・・・") }
            }
        }
    }

    // プレイバック処理
    LaunchedEffect(isPlaying) {
        // The effect restarts on every change of isPlaying, and the false branch does nothing, so
        // resetting the flag on completion never starts a second playback.
        if(isPlaying){
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(audioFile.absolutePath)
            mediaPlayer.prepare()
            mediaPlayer.start()
            // When playback ends, the player is released, the playing text disappears and the
            // OK/NG prompt appears.
            mediaPlayer.setOnCompletionListener {
                it.release()
                // 再生完了
                isPlaying = false
                // 折り返し、ユーザーにマイクの良否を判断させる
                showResultPrompt = true
            }
        }
    }
}
