/*
 * Turns on the torch of the first camera that reports a flash when the screen first composes, then
 * asks whether it lit. Answering switches the torch off, saves the answer as "flash" in
 * "CheckResults" and finishes the activity. toggleFlash is a remembered local function that looks
 * up the camera again on each call and mirrors the outcome into state. hasTurnedOn keeps the
 * question hidden until a switch-on call gets past the camera lookup. If no flash camera is found
 * or the call throws, a toast is shown and the question stays hidden.
 */
package com.solrafen.phonecheckv2

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

class FlashlightCheckActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The screen finishes this activity itself once an answer is saved.
            FlashlightCheckScreen()
        }
    }
}

@Composable
fun FlashlightCheckScreen() {
    val context = LocalContext.current
    var isFlashOn by remember { mutableStateOf(false) }
    var flashInitialized by remember { mutableStateOf(false) }
    var hasTurnedOn by remember { mutableStateOf(false) }

    // The function is remembered per context, so the same instance survives recompositions and
    // keeps the remembered onYes and onNo lambdas, which use it as a key, stable.
    val toggleFlash = remember(context) {
        fun(on: Boolean) {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                // フラッシュ対応カメラを取得
                val cameraId: String? = cameraManager.cameraIdList.firstOrNull { id ->
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    // get returns a nullable Boolean, so comparing with true treats a missing
                    // value the same as no flash.
                    characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }

                if (cameraId != null) {
                    // setTorchMode exists only from API 23. On older versions the state below is
                    // still updated without touching the hardware.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        cameraManager.setTorchMode(cameraId, on)
                    }
                    // These assignments run only after setTorchMode returned without throwing, so
                    // a failed call leaves both flags unchanged.
                    isFlashOn = on
                    if (on) hasTurnedOn = true
                } else {
                    Toast.makeText(context, "フラッシュ未対応端末です", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Camera calls can throw, for example a CameraAccessException when the camera is
                // in use. Any failure is logged and reported with a toast, and it is not rethrown.
                e.printStackTrace()
                Toast.makeText(context, "ライト操作に失敗しました", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 一回だけ点灯処理
    LaunchedEffect(Unit) {
        if (!flashInitialized) {
            toggleFlash(true)
            // The flag is set after the first attempt whether or not it succeeded, so the torch is
            // not retried automatically.
            flashInitialized = true
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "フラッシュライトチェック")

        // 説明テキストは点灯後のみ表示
        if (hasTurnedOn) {
            Text("フラッシュライトは点灯しましたか？")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val onYes = remember(toggleFlash, context) {
                    fun() {
                        // The torch is switched off before saving and finishing so it does not
                        // stay lit after the screen closes. The activity finishes only if the
                        // context is a ComponentActivity.
                        toggleFlash(false)
                        val sharedPref = context.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
                        sharedPref.edit().putBoolean("flash", true).apply()
                        (context as? ComponentActivity)?.finish()
                    }
                }

                Button(onClick = onYes) { Text("はい") }

                // This handler mirrors onYes but stores false.
                val onNo = remember(toggleFlash, context) {
                    fun() {
                        toggleFlash(false)
                        val sharedPref = context.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
                        sharedPref.edit().putBoolean("flash", false).apply()
                        (context as? ComponentActivity)?.finish()
                    }
                }

                Button(onClick = onNo) { Text("いいえ") }
            }
        }
    }
}
