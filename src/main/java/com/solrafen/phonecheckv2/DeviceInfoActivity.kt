/*
 * Collects device identifiers and storage size, shows them to the user for confirmation, and
 * records the answer as the deviceinfo check. On Android 8 and later it first asks for
 * READ_PHONE_STATE. If granted it runs showDeviceInfo; if refused it runs fallbackToNoSerial. Both
 * paths save brand and sn to the DeviceInfo preferences, build a DeviceInfo and set the screen
 * content. DeviceInfoScreen then writes true or false under deviceinfo in CheckResults, the file
 * the summary screen reads, and closes the activity.
 */
package com.solrafen.phonecheckv2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.core.app.ActivityCompat
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme
import kotlin.math.abs

class DeviceInfoActivity : ComponentActivity() {

    /**
     * Set by showDeviceInfo or fallbackToNoSerial just before setContent; reading it earlier
     * throws.
     */
    lateinit var deviceInfo: DeviceInfo

    private var brand: String = Build.BRAND

    /**
     * Registered in a field initializer so it exists before the activity starts, as the activity
     * result API requires; the callback then picks the path that reads the serial or the path that
     * skips it.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                showDeviceInfo() // 許可されたら取得へ
            } else {
                Toast.makeText(this, "シリアル番号の取得には許可が必要です", Toast.LENGTH_SHORT).show()
                fallbackToNoSerial()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Below Android 8 the serial comes from Build.SERIAL, so no permission prompt is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                showDeviceInfo()
            } else {
                requestPermissionLauncher.launch(Manifest.permission.READ_PHONE_STATE)
            }
        } else {
            showDeviceInfo()
        }
    }

    private fun showDeviceInfo() {
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Even with the permission granted, getSerial can throw; any exception gives the fixed
        // text shown to the user instead.
        val serial = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else Build.SERIAL
        } catch (e: Exception) {
            "取得不可(Android 10以降)"
        }

        // Brand and sn are saved to the DeviceInfo file for later use; apply writes them in the
        // background.
        val prefs = getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("brand", brand)
            putString("sn", serial)
            apply()
        }

        deviceInfo = DeviceInfo(
            brand = brand,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
            androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID),
            imei = try {
                // The IMEI is read only below Android 10. From 10 on, fixed text is used without
                // calling TelephonyManager, and any exception, such as a missing permission, gives
                // a failure text.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    tm.imei
                else
                    "取得不可(Android 10以降)"
            } catch (e: Exception) {
                "取得失敗"
            },
            serialNumber = serial,
            storageInfo = getStorageInfo()
        )

        setContent {
            Phonecheckv2Theme {
                DeviceInfoScreen(info = deviceInfo)
            }
        }
    }

    /**
     * Same as showDeviceInfo except that it never reads the serial; sn and serialNumber both get
     * fixed text.
     */
    private fun fallbackToNoSerial() {
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        val prefs = getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("brand", brand)
            putString("sn", "Android 10以上のため取得不可")
            apply()
        }

        deviceInfo = DeviceInfo(
            brand = brand,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
            androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID),
            imei = try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    tm.imei
                else
                    "取得不可(Android 10以降)"
            } catch (e: Exception) {
                "取得失敗"
            },
            serialNumber = "Android 10以上のため取得不可",
            storageInfo = getStorageInfo()
        )

        setContent {
            Phonecheckv2Theme {
                DeviceInfoScreen(info = deviceInfo)
            }
        }
    }

    private fun getStorageInfo(): String {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.absolutePath)

        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        val availableBlocks = stat.availableBlocksLong

        // Byte counts are the block size times the total and the available block counts of the
        // data partition.
        val totalBytes = blockSize * totalBlocks
        val availableBytes = blockSize * availableBlocks

        val totalGb = totalBytes / (1024.0 * 1024 * 1024)

        // 実容量に最も近い公称容量を推定
        val candidates = listOf(8, 16, 32, 64, 128, 256, 512, 1024, 2048)
        // Picks the nominal size closest to the usable size. For example, 110.5 GiB usable is 17.5
        // from 128 and 46.5 from 64, so the label says 128.
        val likelyGB = candidates.minByOrNull { abs(it - totalGb) }

        fun formatGb(value: Long): String {
            return "%.2f GB".format(value / (1024.0 * 1024 * 1024))
        }

        val label = likelyGB?.let { "~${it}GB端末" } ?: ""

        // The result looks like "~128GB端末（使用可能: 110.50 GB, 空き: 40.25 GB）". The figures in brackets
        // are raw data-partition sizes in binary gigabytes, formatted with the default locale, so
        // the decimal separator can be a comma.
        return "$label（使用可能: ${formatGb(totalBytes)}, 空き: ${formatGb(availableBytes)}）"
    }
}

@Composable
fun DeviceInfoScreen(info: DeviceInfo) {
    // The context is the hosting activity, which the answer buttons close through a cast.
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
                // A device may have no screen for this settings action, so startActivity can
                // throw; a toast is shown instead.
                context.startActivity(Intent(android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS))
            } catch (e: Exception) {
                Toast.makeText(context, "設定画面を開けませんでした", Toast.LENGTH_SHORT).show()
            }
        }, content = { Text("OSセットアップ(ビルド)番号を確認") })
        Spacer(Modifier.height(24.dp))
        Text("この情報は正しく表示されていますか？")
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Yes stores true and No stores false under deviceinfo in CheckResults, which the
            // summary shows as normal or abnormal. Both then close the activity, but only when the
            // context really is a ComponentActivity.
            Button(onClick = {
                val prefs = context.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("deviceinfo", true).apply()
                (context as? ComponentActivity)?.finish()
            }, content = { Text("はい") })
            Button(onClick = {
                val prefs = context.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("deviceinfo", false).apply()
                (context as? ComponentActivity)?.finish()
            }, content = { Text("いいえ") })
        }
    }
}
