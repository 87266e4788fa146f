package com.solrafen.phonecheckv2

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Shows the values and records whether the user confirms them.
 */
@Composable
fun DeviceInfoScreen(info: DeviceInfo) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("ブランド名: ${info.brand}")
        Text("機種名: ${info.manufacturer} ${info.model}")
        Text("Androidバージョン: ${info.androidVersion}")
        Text("Android ID: ${info.androidId}")
        Text("IMEI: ${info.imei}")
        Text("シリアル番号: ${info.serialNumber}")
        Text("ストレージ: ${info.storageInfo}")
        Button(onClick = {
            try {
                // Throws if no activity handles this settings action; the catch shows a toast
                // instead of crashing.
                context.startActivity(Intent(android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS))
            } catch (e: Exception) {
                Toast.makeText(context, "設定画面を開けませんでした", Toast.LENGTH_SHORT).show()
            }
        }, content = { Text("OSセットアップ(ビルド)番号を確認") })
        Spacer(Modifier.height(24.dp))
        Text("この情報は正しく表示されていますか？")
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Stores true under "deviceinfo" in "CheckResults". apply writes in the background, so
            // finish need not wait. The screen closes only when the context is a
            // ComponentActivity.
            Button(onClick = {
                val prefs = context.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("deviceinfo", true).apply()
                (context as? ComponentActivity)?.finish()
            }, content = { Text("はい") })
            // Stores false under the same key, so a later answer overwrites an earlier one.
            Button(onClick = {
                val prefs = context.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("deviceinfo", false).apply()
                (context as? ComponentActivity)?.finish()
            }, content = { Text("いいえ") })
        }
    }
}
