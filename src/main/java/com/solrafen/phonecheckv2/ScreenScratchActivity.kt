package com.solrafen.phonecheckv2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ScreenScratchActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // remember, unlike rememberSaveable, does not survive activity recreation, so a
            // rotation resets this to false.
            var scratched by remember { mutableStateOf(false) }
            Column(Modifier.fillMaxSize().padding(24.dp)) {
                Text("画面をこすってください（黒い部分を指でなぞる）")
                // Padding comes after height, so the canvas gets 300 - 2×16 = 268dp of the 300dp.
                Box(Modifier.fillMaxWidth().height(300.dp).padding(vertical = 16.dp)) {
                    ScratchCanvas(onScratched = { scratched = true })
                }
                // This stays disabled until ScratchCanvas reports a scratch. Finishing sets no
                // activity result.
                Button(onClick = { finish() }, enabled = scratched) { Text("完了") }
            }
        }
    }
}
