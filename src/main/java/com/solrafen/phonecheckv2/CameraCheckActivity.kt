package com.solrafen.phonecheckv2

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * カメラチェック画面
 *
 * カメラ権限が未許可の場合はシステムダイアログで許可を求め、
 * 許可後にカメラチェック画面を表示します。
 * 権限が拒否された場合はスキップ（finish）します。
 */
class CameraCheckActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The launcher is registered in onCreate because registerForActivityResult must be called
        // before the activity is started.
        super.onCreate(savedInstanceState)

        // 権限リクエストのランチャーをこの場で登録
        // ActivityResultContracts.RequestPermission() = 単一権限リクエスト用の契約
        val launcher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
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

        // When permission is already held, the launcher is never launched.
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
        // This runs only after CAMERA is granted, so CameraCheckScreen never shows without the
        // permission. A denial finishes the activity instead.
        setContent {
            CameraCheckScreen()
        }
    }
}
