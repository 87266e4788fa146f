/*
 * Checks the front camera and then the rear camera. The activity first secures camera permission
 * and then hosts a Compose screen that binds a CameraX preview and capture to the current lens.
 * Each shot is saved as a JPEG in the cache folder and shown, and five seconds later the screen
 * asks whether it looks fine. Confirming on the front lens switches to the rear lens; confirming
 * on the rear lens, or using the other button, stores the camera result in CheckResults and
 * finishes. The helpers share the screen's remembered MutableState holders.
 */
package com.solrafen.phonecheckv2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import coil.compose.rememberAsyncImagePainter
import java.io.File

/**
 * カメラチェック画面
 *
 * カメラ権限が未許可の場合はシステムダイアログで許可を求め、
 * 許可後にカメラチェック画面を表示します。
 * 権限が拒否された場合はスキップ（finish）します。
 */
class CameraCheckActivity : ComponentActivity() {

    /**
     * The launcher is registered in onCreate because the Activity Result API requires registration
     * before the activity is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 権限リクエストのランチャーをこの場で登録
        // ActivityResultContracts.RequestPermission() = 単一権限リクエスト用の契約
        val launcher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                // On denial the activity finishes without writing a camera entry to CheckResults.
                launchCameraCheck()
            } else {
                // 権限が拒否された場合はこのチェックをスキップ
                finish()
            }
        }

        // 権限がすでに付与されているか確認
        val alreadyGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        if (alreadyGranted) {
            // 権限があれば即座にカメラを起動
            launchCameraCheck()
        } else {
            // 権限がなければシステムダイアログを表示
            launcher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Compose 画面をセットする。
     * 権限確認後に呼び出す。
     */
    private fun launchCameraCheck() {
        // This is reached only once permission is held, so startCamera never binds without it.
        setContent {
            CameraCheckScreen()
        }
    }
}

@Composable
fun CameraCheckScreen() {
    val context = LocalContext.current
    // The screen must be hosted by a ComponentActivity. It serves as the lifecycle owner for
    // binding and is used to reach preferences and finish().
    val activity = context as ComponentActivity
    // Remembered so the same view keeps its surface across recompositions and the lens switch.
    val previewView = remember { PreviewView(context) }
    val lensFacing = remember { mutableStateOf(CameraSelector.LENS_FACING_FRONT) }
    val showConfirmation = remember { mutableStateOf(false) }
    val imageCapture = remember { mutableStateOf<ImageCapture?>(null) }
    val isCapturing = remember { mutableStateOf(false) }
    val capturedImageUri = remember { mutableStateOf<Uri?>(null) }
    val countdown = remember { mutableStateOf(5) }
    val showPreview = remember { mutableStateOf(true) }

    // ズーム・最小ズーム
    val zoomSliderValue = remember { mutableStateOf(0.5f) } // 0.0～1.0（Linear）
    // Gates the shutter on the rear lens. It stays false until the slider moves, and each lens
    // change resets it.
    val isZoomChanged = remember { mutableStateOf(false) }  // スライダー調整済みか
    // Stays null until startCamera binds a camera, so early slider moves change only the slider
    // value.
    val cameraControl = remember { mutableStateOf<CameraControl?>(null) }

    // Keyed on the lens, so this runs on first composition (front lens) and again when
    // confirmation switches to the rear lens. It clears the previous photo and rebinds the camera.
    // The slider returns to 0.5, but no zoom reaches the new camera until the slider moves.
    LaunchedEffect(lensFacing.value) {
        isZoomChanged.value = false
        zoomSliderValue.value = 0.5f
        showConfirmation.value = false
        capturedImageUri.value = null
        showPreview.value = true
        startCamera(context, activity, previewView, lensFacing, imageCapture, cameraControl)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = if (lensFacing.value == CameraSelector.LENS_FACING_FRONT)
                "インカメラチェック"
            else
                "アウトカメラチェック"
        )

        // カメラプレビューと撮影後画像
        if (showPreview.value) {
            // weight(1f) gives the preview, or the saved photo below it, the height left over by
            // the text and buttons.
            AndroidView(
                factory = { previewView },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            )
        } else if (capturedImageUri.value != null) {
            Image(
                painter = rememberAsyncImagePainter(capturedImageUri.value),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentScale = ContentScale.Crop
            )
        }

        // アウトカメラ時のズームスライダー
        if(!showConfirmation.value){
            if (lensFacing.value == CameraSelector.LENS_FACING_BACK) {
                Text("ズーム調整（撮影前に調整必須）")
                // Each move marks the zoom as adjusted and passes the 0–1 value straight to
                // setLinearZoom, which maps it from minimum to maximum zoom.
                Slider(
                    value = zoomSliderValue.value,
                    onValueChange = {
                        zoomSliderValue.value = it
                        isZoomChanged.value = true
                        cameraControl.value?.setLinearZoom(it)
                    },
                    valueRange = 0f..1f,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // This shows from the tap until takePicture reports saved or failed, because both
            // callbacks clear isCapturing.
            if (isCapturing.value) {
                // カウントダウン
                Text("${countdown.value} 秒後に確認が表示されます...")
            } else if (showPreview.value) {
                // 撮影ボタン
                val enableButton = lensFacing.value == CameraSelector.LENS_FACING_FRONT || isZoomChanged.value
                // The button is always enabled on the front lens, and on the rear lens only after
                // the slider moves. Setting isCapturing first removes the button at once, so a
                // second tap cannot start another capture.
                Button(
                    onClick = {
                        isCapturing.value = true
                        takePhotoAndConfirm(
                            context,
                            imageCapture,
                            capturedImageUri,
                            isCapturing,
                            showPreview,
                            countdown,
                            showConfirmation
                        )
                    },
                    enabled = enableButton
                ) {
                    Text("撮影")
                }
            }
        }else {
            // 撮影後UI
            Text("写真は綺麗に撮れましたか？")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // On the front lens this only moves on to the rear camera. A true result is
                // recorded only after the rear photo is confirmed.
                Button(onClick = {
                    if (lensFacing.value == CameraSelector.LENS_FACING_FRONT) {
                        lensFacing.value = CameraSelector.LENS_FACING_BACK
                    } else {
                        //カメラチェックの結果をSharedPreferencesに保存
                        val sharedPrefs = activity.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
                        sharedPrefs.edit().putBoolean("camera", true).apply()

                        // Finishing returns to the activity that started this one; under
                        // AutoCheckActivity, its onActivityResult then starts the next check.
                        activity.finish()
                    }
                }) {
                    Text("次へ進む")
                }
                // This records false and finishes from either lens, so choosing it during the
                // front stage skips the rear camera check.
                Button(onClick = {
                    //カメラチェックの結果をSharedPreferencesに保存
                    val sharedPrefs = activity.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
                    sharedPrefs.edit().putBoolean("camera", false).apply()
                    activity.finish()
                }) {
                    Text("フリマアプリ出品へ進む")
                }
            }
        }
    }
}

/**
 * The provider arrives asynchronously. The listener runs on the main thread, reads the lens at
 * that moment, and builds a new Preview and ImageCapture on each call.
 */
private fun startCamera(
    context: Context,
    activity: ComponentActivity,
    previewView: PreviewView,
    lensFacing: MutableState<Int>,
    imageCapture: MutableState<ImageCapture?>,
    cameraControl: MutableState<CameraControl?>
) {
    val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
    cameraProviderFuture.addListener({
        val cameraProvider = cameraProviderFuture.get()
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing.value)
            .build()
        imageCapture.value = ImageCapture.Builder().build()
        try {
            // Releases use cases bound earlier, such as the front camera's, before binding the
            // current lens to the activity's lifecycle.
            cameraProvider.unbindAll()
            val camera = cameraProvider.bindToLifecycle(
                activity,
                cameraSelector,
                preview,
                imageCapture.value
            )
            // If binding throws, the exception is only printed and cameraControl keeps its earlier
            // value.
            cameraControl.value = camera.cameraControl
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }, ContextCompat.getMainExecutor(context))
}

/**
 * Captures one photo and moves the screen from the preview to the saved image, then to the
 * confirmation question.
 */
private fun takePhotoAndConfirm(
    context: Context,
    imageCapture: MutableState<ImageCapture?>,
    capturedImageUri: MutableState<Uri?>,
    isCapturing: MutableState<Boolean>,
    showPreview: MutableState<Boolean>,
    countdown: MutableState<Int>,
    showConfirmation: MutableState<Boolean>
) {
    // The millisecond timestamp gives each capture its own file, so the rear photo does not
    // overwrite the front one.
    val photoFile = File(
        context.cacheDir,
        "camera_${System.currentTimeMillis()}.jpg"
    )
    val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
    // The main executor keeps the state writes below on the thread Compose reads them on.
    imageCapture.value?.takePicture(
        outputOptions,
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                capturedImageUri.value = Uri.fromFile(photoFile)
                isCapturing.value = false
                showPreview.value = false
                // Ticks each second for five seconds. onTick truncates the remaining time, so 4980
                // ms gives 4. onFinish then swaps the bottom area to the question and its buttons.
                object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        countdown.value = (millisUntilFinished / 1000).toInt()
                    }
                    override fun onFinish() {
                        showConfirmation.value = true
                    }
                }.start()
            }
            override fun onError(exception: ImageCaptureException) {
                // showPreview is still true, so clearing isCapturing brings the shutter back for
                // another try.
                isCapturing.value = false
                Toast.makeText(context, "撮影に失敗しました", Toast.LENGTH_SHORT).show()
            }
        }
    )
}
