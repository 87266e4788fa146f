/*
 * Shows a login form that collects a user ID and passes it to onLogin when the button is tapped
 * with an ID of the required length.
 */
package com.solrafen.phonecheckv2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(onLogin: (String) -> Unit) {
    // The typed text lives in remembered state, so it survives recomposition and starts empty each
    // time the screen enters composition.
    var id by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("ログイン（ユーザーIDを入力してください）")
        TextField(
            value = id,
            onValueChange = { id = it },
            label = { Text("ユーザーID（4桁）") },
            modifier = Modifier.fillMaxWidth()
        )
        // Only the length is tested: "12ab" reaches onLogin, while "123" or "12345" makes the tap
        // do nothing, and no message is shown.
        Button(
            onClick = { if (id.length == 4) onLogin(id) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("ログイン")
        }
    }
}
