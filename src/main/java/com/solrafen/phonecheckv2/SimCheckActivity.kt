/*
 * Checks whether the device reports a ready SIM card and asks the user to confirm the details
 * shown. SimCheckActivity hosts SimCheckScreen. On first composition, the screen requests
 * READ_PHONE_STATE if it is missing, then calls loadSimInfo. The loadSimInfo callback fills three
 * Compose state values, which drive the texts and decide whether the yes/no buttons appear.
 * Tapping either button passes a Boolean to onFinish, which the activity stores before closing.
 */
package com.solrafen.phonecheckv2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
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
import androidx.core.app.ActivityCompat
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme

/**
 * Writes the answer of SimCheckScreen under "sim" in "CheckResults".
 */
class SimCheckActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Phonecheckv2Theme {
                // onFinish is called only from the confirmation buttons, so leaving the screen any
                // other way writes nothing under "sim".
                SimCheckScreen(onFinish = { result ->
                    getSharedPreferences("CheckResults", MODE_PRIVATE).edit()
                        .putBoolean("sim", result).apply()
                    finish()
                })
            }
        }
    }
}

@Composable
fun SimCheckScreen(onFinish: (Boolean) -> Unit) {
    val context = LocalContext.current

    var simStateText by remember { mutableStateOf("SIM情報を取得中...") }
    var simDetails by remember { mutableStateOf("") }
    // Mirrors the isOk flag from loadSimInfo, so the buttons appear only when the SIM state is
    // SIM_STATE_READY.
    var showConfirmation by remember { mutableStateOf(false) }

    // On grant, this repeats the load from the already-granted branch below. On denial, only the
    // status changes: details stay empty, the placeholder text shows, and no buttons appear.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            loadSimInfo(context) { status, details, isOk ->
                simStateText = status
                simDetails = details
                showConfirmation = isOk
            }
        } else {
            simStateText = "パーミッションが拒否されました"
        }
    }

    // Keyed on Unit, so the permission check and load run once when the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.READ_PHONE_STATE)
        } else {
            loadSimInfo(context) { status, details, isOk ->
                simStateText = status
                simDetails = details
                showConfirmation = isOk
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("SIMカードチェック", style = MaterialTheme.typography.titleLarge)
        Text(simStateText)

        Divider()

        Text("SIM詳細情報:")
        // Empty details means loading has not finished or permission was denied, because
        // loadSimInfo itself replaces empty details with a message.
        Text(if (simDetails.isEmpty()) "読み込み中または取得できませんでした。" else simDetails)

        if (showConfirmation) {
            Spacer(modifier = Modifier.height(16.dp))
            Text("SIMの情報は正しく表示されましたか？")
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Button(onClick = { onFinish(true) }) { Text("はい") }
                Button(onClick = { onFinish(false) }) { Text("いいえ") }
            }
        }
    }
}

/**
 * Runs synchronously on the caller's thread. It reports the status text, the details text, and
 * whether the SIM is ready through the callback.
 */
fun loadSimInfo(context: Context, onLoaded: (String, String, Boolean) -> Unit) {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    val simState = telephonyManager.simState
    // Any other state, such as a locked SIM, is shown as its raw integer code.
    val simStatusText = when (simState) {
        TelephonyManager.SIM_STATE_ABSENT -> "❌ SIMカードが挿入されていません"
        TelephonyManager.SIM_STATE_READY -> "✅ SIMカードが挿入されています"
        else -> "SIM状態: $simState"
    }
    val isReady = simState == TelephonyManager.SIM_STATE_READY

    val details = buildString {
        // The subscription list API needs API 22; older devices get a fixed note instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val subManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            // Rechecked because the subscription list requires READ_PHONE_STATE. Without it, the
            // list stays empty, and a null list also becomes empty.
            val activeSubs = if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
                subManager.activeSubscriptionInfoList ?: emptyList()
            } else {
                emptyList()
            }

            // Each active subscription adds four lines, so two SIMs produce two blocks, each
            // ending in a dashed line.
            for (subInfo in activeSubs) {
                appendLine("キャリア名: ${subInfo.carrierName}")
                appendLine("国コード: ${subInfo.countryIso}")
                appendLine("サブスクリプションID: ${subInfo.subscriptionId}")
                appendLine("----------")
            }
        } else {
            appendLine("この機能はAndroid 5.1（API 22）以上でサポートされています。")
        }
    }

    // isReady depends only on simState, so the buttons can appear even when no subscription
    // details were found.
    onLoaded(simStatusText, if (details.isEmpty()) "SIM情報が取得できません" else details, isReady)
}
