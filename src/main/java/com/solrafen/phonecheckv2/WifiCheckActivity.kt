/*
 * Reads the Wi-Fi state once in onCreate and shows it; the values are not refreshed while the
 * screen is open, and the button stores the state read at creation and closes the activity.
 */
package com.solrafen.phonecheckv2

import android.net.wifi.WifiManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme

/**
 * Shows whether Wi-Fi is on and the network it is connected to, and writes "wifi" in
 * "CheckResults": true when Wi-Fi is on, false when it is off or the device has none.
 */
class WifiCheckActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The as? cast yields null when no Wi-Fi service exists; that null drives the unsupported
        // message and makes isWifiOn false.
        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
        val isWifiOn = wifiManager?.isWifiEnabled == true
        // The SSID is reported in quotes, which trim removes, so "ShopNet" becomes ShopNet; an
        // empty name or UNKNOWN_SSID becomes null and shows as not connected.
        val ssid = wifiManager?.connectionInfo?.ssid?.trim('"')
            ?.takeUnless { it.isEmpty() || it == WifiManager.UNKNOWN_SSID }

        setContent {
            Phonecheckv2Theme {
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text("Wi-Fiチェック", style = MaterialTheme.typography.titleLarge)
                    Text(
                        when {
                            wifiManager == null -> "❌ この端末はWi-Fiに対応していません"
                            isWifiOn -> "✅ Wi-FiはONです"
                            else -> "❌ Wi-FiはOFFです"
                        }
                    )
                    if (isWifiOn) Text("接続中のネットワーク: ${ssid ?: "未接続"}")
                    // The stored value is isWifiOn, so a device with Wi-Fi on but no network still
                    // records true.
                    Button(onClick = {
                        getSharedPreferences("CheckResults", MODE_PRIVATE).edit()
                            .putBoolean("wifi", isWifiOn).apply()
                        finish()
                    }) { Text("次へ進む") }
                }
            }
        }
    }
}
