/*
 * Shows the steps for a factory reset, a line saying whether the boolean "report_sent" in
 * "CheckResults" is set, and a button that opens the system Settings screen. The activity raises
 * the shared FactoryResetTrigger flag in every onResume. The composable's effect, keyed on that
 * flag, rereads the preference and lowers the flag again. Lowering it is what lets the next resume
 * register as a change, so the status refreshes each time the user comes back to this screen.
 */
package com.solrafen.phonecheckv2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

class FactoryResetActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FactoryResetGuideScreen()
        }
    }

    /**
     * onResume also runs right after the first onCreate, so the initial read of the preference
     * happens through this path too.
     */
    override fun onResume() {
        super.onResume()
        // 🔄 ここで更新トリガー発火！
        FactoryResetTrigger.shouldRefresh.value = true
    }
}

/**
 * The guide to resetting the handset. Whenever FactoryResetTrigger.shouldRefresh is raised, it
 * reads again whether the report was sent, then lowers the flag.
 */
@Composable
fun FactoryResetGuideScreen() {
    val context = LocalContext.current
    // This starts as false, so the "not sent" line can show until the first reread completes.
    var reportSent by remember { mutableStateOf(false) }

    // Lowering the flag also restarts this effect, but the check inside then does nothing, so only
    // a false-to-true change triggers a reread.
    LaunchedEffect(FactoryResetTrigger.shouldRefresh.value) {
        if (FactoryResetTrigger.shouldRefresh.value) {
            reportSent = context.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
                .getBoolean("report_sent", false)
            FactoryResetTrigger.shouldRefresh.value = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("ファクトリーリセットの手順", style = MaterialTheme.typography.titleLarge)
        Text(if (reportSent) "✅ 検品レポートは送信済みです" else "⚠️ 検品レポートはまだ送信されていません")
        Text(
            "1. 設定画面を開きます\n" +
                "2. 「システム」→「リセット オプション」を選びます\n" +
                "3. 「全データを消去（出荷時リセット）」を選び、画面の指示に従います"
        )
        Button(onClick = {
            try {
                // Launching is wrapped because startActivity throws when no activity handles the
                // intent, and any exception here only shows a toast.
                context.startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (e: Exception) {
                Toast.makeText(context, "設定画面を開けませんでした", Toast.LENGTH_SHORT).show()
            }
        }) { Text("設定画面を開く") }
    }
}
