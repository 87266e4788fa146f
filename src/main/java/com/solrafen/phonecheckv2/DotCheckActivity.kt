/*
 * Cycles a full-screen background through six solid colours, one every three seconds, then asks
 * whether every colour looked right and saves the answer as the boolean "dot" in the
 * "CheckResults" preferences. The activity only supplies the theme and a finish callback. The
 * composable keeps the colour index and a run flag in remembered state, and an effect keyed on
 * both advances the index. Tapping anywhere pauses or resumes the cycle. Each answer button writes
 * its value before calling onFinish.
 */
package com.solrafen.phonecheckv2

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme
import kotlinx.coroutines.delay

/**
 * Hosts DotCheckScreen, which writes "dot" itself and hands its end back here.
 */
class DotCheckActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Phonecheckv2Theme {
                DotCheckScreen(onFinish = { finish() })
            }
        }
    }
}

@Composable
fun DotCheckScreen(onFinish: () -> Unit) {

    val context = LocalContext.current
    // The order is the display order, and the last entry doubles as the backdrop for the final
    // question.
    val colors = listOf(Color.Red, Color.Green, Color.Blue, Color.White, Color.Gray, Color.Black)

    var index by remember { mutableStateOf(0) }
    var isRunning by remember { mutableStateOf(true) }

    // Both values are keys, so each increment restarts the effect and schedules the next step. A
    // tap cancels the pending delay, and resuming starts a fresh 3000 ms wait. From index 0, the
    // index reaches 5 after about 15 seconds, where the check below ends the chain.
    LaunchedEffect(isRunning, index) {
        if (isRunning && index < colors.lastIndex) {
            delay(3000)
            // 🔥 isRunning が false になった場合、何もしない
            if (isRunning) {
                index++
            }
        }
    }

    // getOrElse falls back to black if the index is ever outside the list.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.getOrElse(index) { Color.Black })
            .clickable {
                // タップすると停止・再開
                isRunning = !isRunning
            },
        contentAlignment = Alignment.Center
    ) {
        // The question appears only on the last colour (index 5, black), which is why its text is
        // white.
        if (index >= colors.lastIndex) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text("すべての色は綺麗に表示されましたか？", color = Color.White)

                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the value is in place before onFinish closes the screen.
                    Button(onClick = {
                        val prefs = context.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
                        prefs.edit().putBoolean("dot", true).apply()
                        onFinish()
                    }) {
                        Text("✅ はい")
                    }

                    // This button stores false under the same key, so a later answer overwrites an
                    // earlier one.
                    Button(onClick = {
                        val prefs = context.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
                        prefs.edit().putBoolean("dot", false).apply()
                        onFinish()
                    }) {
                        Text("❌ いいえ")
                    }
                }
            }
        }
    }
}
