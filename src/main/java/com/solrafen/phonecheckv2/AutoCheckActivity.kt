/*
 * Runs a fixed series of check screens in order. Each check is started for a result, and whatever
 * comes back starts the next one. When the list runs out, this activity finishes. The list
 * position is the only state, and it survives recreation through the instance-state bundle.
 */
package com.solrafen.phonecheckv2

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity

class AutoCheckActivity : ComponentActivity() {

    private val checkActivities = listOf(
        ExteriorScratchActivity::class.java,
        ScreenScratchActivity::class.java,
        SpeakerCheckActivity::class.java,
        TouchCheckActivity::class.java,
        KeyCheckActivity::class.java,
        DotCheckActivity::class.java,
        VibrationCheckActivity::class.java,
        FlashlightCheckActivity::class.java,
        CameraCheckActivity::class.java,
        MicCheckActivity::class.java,
        GyroCheckActivity::class.java,
        AccelCheckActivity::class.java,
        LightCheckActivity::class.java,
        ReceiverCheckActivity::class.java,
        WifiCheckActivity::class.java,
        SimCheckActivity::class.java,
        DeviceInfoActivity::class.java,
        SurveyCheckActivity::class.java,      // アンケート確認
        CheckSummaryActivity::class.java      // 全チェック結果
    )

    /**
     * This is the index of the next check to start. It is saved with the instance state, so a
     * recreated sequence goes on where it was, and the running check's result starts the next one.
     */
    private var checkIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkIndex = savedInstanceState?.getInt("checkIndex") ?: 0
        // On recreation the running check is still pending, so only a fresh start launches the
        // first one, and a second copy of the running check is never opened.
        if (savedInstanceState == null) startNextCheck()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("checkIndex", checkIndex)
    }

    private fun startNextCheck() {
        if (checkIndex >= checkActivities.size) {
            finish()
            return
        }
        val intent = Intent(this, checkActivities[checkIndex])
        // The index is incremented before launching. With 19 entries, the summary screen is index
        // 18; when it returns, checkIndex is 19, which equals the size, so the run finishes.
        checkIndex++
        startActivityForResult(intent, 100)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request and result codes are ignored, so a cancelled or skipped check moves on just like
        // a passed one.
        startNextCheck()
    }
}
