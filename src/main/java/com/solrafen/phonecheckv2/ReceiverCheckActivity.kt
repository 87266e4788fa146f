package com.solrafen.phonecheckv2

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

/**
 * Each tap calls onResult, true for yes and false for no. Nothing here stops repeated taps, so the
 * caller decides which result counts.
 */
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
            Button(onClick = { onResult(true) }) { Text("はい") }
            Button(onClick = { onResult(false) }) { Text("いいえ") }
        }
    }
}
