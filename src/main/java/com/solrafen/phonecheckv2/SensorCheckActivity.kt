/*
 * Runs one sensor check per activity: the base class owns the listener, the timeout and the single
 * write of the result, and each subclass supplies only the sensor, key, texts and an isChange
 * test. Each reading goes from onSensorChanged into the values and detected states, which
 * setContent hands to SensorCheckScreen, so the screen redraws on every reading. complete is the
 * only exit, and its first call wins.
 */
package com.solrafen.phonecheckv2

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme
import kotlin.math.abs

/**
 * A sensor check as AccelCheckActivity does it for the accelerometer: the readings are shown, true
 * is written under resultKey in "CheckResults" once isChange accepts a reading, and false when
 * none does within 5 seconds. A device without the sensor is told so and gets false.
 */
abstract class SensorCheckActivity(
    private val sensorType: Int,
    private val resultKey: String,
    private val title: String,
    private val prompt: String,
    private val labels: List<String>
) : ComponentActivity(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private var sensor: Sensor? = null
    /**
     * One value per label, starting at 0, so the screen has something to print before the first
     * reading arrives.
     */
    private val values = mutableStateOf(List(labels.size) { 0f })
    private val detected = mutableStateOf(false)
    /**
     * Set by the first complete call; it also makes onSensorChanged drop later readings. Being per
     * instance, it starts over in a recreated activity.
     */
    private var hasCompletedCheck = false
    /**
     * Carries both the timeout and the delayed finish, so onDestroy cancels both in one call.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Whether this reading shows the change the check waits for. */
    abstract fun isChange(values: FloatArray): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        sensor = sensorManager.getDefaultSensor(sensorType)

        setContent {
            Phonecheckv2Theme {
                SensorCheckScreen(title, prompt, labels, values.value, sensor != null, detected.value)
            }
        }

        // Counted from creation: pausing unregisters the listener but leaves this timer running.
        handler.postDelayed({ complete(false) }, 5000)
    }

    override fun onResume() {
        super.onResume()
        // A missing sensor is never registered, so only the timeout can end the check, with false.
        sensor?.also { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type != sensorType || hasCompletedCheck) return
        // Only the first labels.size values are kept for display; isChange still receives the full
        // array.
        values.value = event.values.take(labels.size)
        if (isChange(event.values)) {
            detected.value = true
            complete(true)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the pending timeout keeps a destroyed instance from writing false after a
        // recreated one has written true.
        handler.removeCallbacksAndMessages(null)
    }

    private fun complete(result: Boolean) {
        if (hasCompletedCheck) return
        hasCompletedCheck = true
        sensorManager.unregisterListener(this)
        getSharedPreferences("CheckResults", MODE_PRIVATE).edit().putBoolean(resultKey, result).apply()
        // A detection stays on screen for 3 seconds before the screen closes.
        if (result) handler.postDelayed({ finish() }, 3000) else finish()
    }
}

/** Writes "gyro": true once any axis turns faster than 1 rad/s. */
class GyroCheckActivity : SensorCheckActivity(
    Sensor.TYPE_GYROSCOPE, "gyro", "ジャイロセンサーチェック", "端末を回転させてください…", listOf("X軸", "Y軸", "Z軸")
) {
    /**
     * A reading of (0.1, 0, 0) is rejected; (0, 2.5, 0) is accepted.
     */
    override fun isChange(values: FloatArray) = values.take(3).any { abs(it) > 1f }
}

/** Writes "light": true once the light level moves more than 10 lx from the first reading. */
class LightCheckActivity : SensorCheckActivity(
    Sensor.TYPE_LIGHT, "light", "明るさセンサーチェック", "センサーを手で覆ってください…", listOf("照度 (lx)")
) {
    /**
     * Baseline taken from the first reading this instance gets; a recreated activity takes a new
     * one.
     */
    private var firstLux: Float? = null

    override fun isChange(values: FloatArray): Boolean {
        // The first reading becomes the baseline and compares against itself, so it never counts.
        // With a baseline of 100, 105 gives 5 and is rejected; 300 gives 200 and is accepted.
        val first = firstLux ?: values[0].also { firstLux = it }
        return abs(values[0] - first) > 10f
    }
}

@Composable
fun SensorCheckScreen(
    title: String,
    prompt: String,
    labels: List<String>,
    values: List<Float>,
    hasSensor: Boolean,
    detected: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (!hasSensor) {
            Text(text = "この端末はこのセンサーに対応していません")
        } else {
            labels.forEachIndexed { i, label -> Text("$label: %.2f".format(values[i])) }
            if (detected) {
                Text(text = "OK！変化を検出しました", color = Color.Green, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            } else {
                Text(text = prompt, color = Color.Gray)
            }
        }
    }
}
