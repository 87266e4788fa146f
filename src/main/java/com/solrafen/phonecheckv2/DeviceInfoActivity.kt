package com.solrafen.phonecheckv2

import android.Manifest
import android.content.Context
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
import androidx.core.app.ActivityCompat
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme
import kotlin.math.abs

class DeviceInfoActivity : ComponentActivity() {

    lateinit var deviceInfo: DeviceInfo

    private var brand: String = Build.BRAND

    /**
     * Registered as a property initializer, before the activity starts, as the Activity Result API
     * requires. A denial still shows the screen, through fallbackToNoSerial.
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

        // The permission is only requested from O, the level where Build.getSerial() is called.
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

        // Any exception from getSerial, such as a SecurityException, becomes the placeholder text,
        // so the screen still renders.
        val serial = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else Build.SERIAL
        } catch (e: Exception) {
            "取得不可(Android 10以降)"
        }

        // Brand and serial are also kept in the "DeviceInfo" preferences; apply() writes them
        // asynchronously.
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
                // The IMEI is read only below Q; from Q on, fixed text is used without calling the
                // TelephonyManager.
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
                DeviceInfoScreen(deviceInfo = deviceInfo)
            }
        }
    }

    /**
     * Same output as showDeviceInfo but never calls getSerial; used after READ_PHONE_STATE is
     * denied.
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
                DeviceInfoScreen(deviceInfo = deviceInfo)
            }
        }
    }

    private fun getStorageInfo(): String {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.absolutePath)

        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        val availableBlocks = stat.availableBlocksLong

        // Long products, e.g. 4096-byte blocks × 30,000,000 blocks = 122,880,000,000 bytes, which
        // is about 114.44 GB.
        val totalBytes = blockSize * totalBlocks
        val availableBytes = blockSize * availableBlocks

        val totalGb = totalBytes / (1024.0 * 1024 * 1024)

        // 実容量に最も近い公称容量を推定
        val candidates = listOf(8, 16, 32, 64, 128, 256, 512, 1024, 2048)
        // Nearest listed size wins: 114.44 maps to 128. On a tie, the first (smaller) candidate is
        // taken.
        val likelyGB = candidates.minByOrNull { abs(it - totalGb) }

        fun formatGb(value: Long): String {
            // String.format uses the default locale, so the decimal separator can be a comma.
            return "%.2f GB".format(value / (1024.0 * 1024 * 1024))
        }

        // candidates is non-empty, so likelyGB is always set here.
        val label = likelyGB?.let { "~${it}GB端末" } ?: ""

        return "$label（使用可能: ${formatGb(totalBytes)}, 空き: ${formatGb(availableBytes)}）"
    }
}
