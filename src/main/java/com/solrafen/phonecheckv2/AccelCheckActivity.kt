/*
 * Runs a pass/fail accelerometer check. The activity listens to the sensor while resumed, pushes
 * each reading into Compose state that AccelCheckScreen draws, and treats a reading whose
 * magnitude strays far enough from gravity as motion. Either a motion reading stores true and
 * closes after a delay, or a five-second timeout stores false and closes at once. A shared flag
 * lets only the first of these paths record under the "accel" key in CheckResults.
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme
import kotlin.math.abs
import kotlin.math.sqrt

class AccelCheckActivity : ComponentActivity(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    /**
     * Null when the device has no accelerometer; then nothing is registered and only the timeout
     * can end the check, storing false.
     */
    var accelerometer: Sensor? = null

    // UIへ渡す状態
    private val _accelValues = mutableStateOf(Triple(0f, 0f, 0f)) // X, Y, Z
    val accelValues: State<Triple<Float, Float, Float>> = _accelValues

    /** Runs the timeout and the closing delay; onDestroy drops both, so an old instance writes nothing. */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Allowed deviation in m/s² from 9.8 before a reading counts as motion.
     */
    private val motionThreshold = 2.5f
    private val _motionDetected = mutableStateOf(false)
    val motionDetected: State<Boolean> = _motionDetected

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        setContent {
            Phonecheckv2Theme {
                AccelCheckScreen(
                    accelValues = accelValues,
                    hasSensor = accelerometer != null,
                    motionDetected = motionDetected
                )
            }
        }


        // 一定時間内に動きが検知されなければ失敗として記録する
        handler.postDelayed({
            // If motion already ended the check, this does nothing, so a passed check is never
            // overwritten with false.
            if (!hasCompletedCheck) {
                hasCompletedCheck = true
                sensorManager.unregisterListener(this)
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the finish call right after does not block.
                getSharedPreferences("CheckResults", MODE_PRIVATE).edit()
                    .putBoolean("accel", false).apply()
                finish()
            }
        }, 5000)

    }
    override fun onResume() {
        super.onResume()
        accelerometer?.also {
            // After a pause the listener is re-registered even when the check is done, but
            // onSensorChanged then returns at once.
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }
    /**
     * Set once by whichever of the timeout or a motion reading comes first; afterwards neither
     * path writes a result again.
     */
    private var hasCompletedCheck = false

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Null events and other sensor types are skipped, and so is any event that still arrives
        // after the check has completed.
        if (event?.sensor?.type != Sensor.TYPE_ACCELEROMETER || hasCompletedCheck) return

        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        _accelValues.value = Triple(x, y, z)

        // Length of the acceleration vector, about 9.8 at rest: (0, 0, 9.8) deviates by 0, while
        // (3, 4, 12) gives sqrt(169) = 13, a deviation of 3.2 > 2.5, so it counts as motion.
        val magnitude = sqrt(x * x + y * y + z * z)
        val gravity = 9.8f

        if (abs(magnitude - gravity) > motionThreshold) {
            // State is set before the delayed finish so the success message stays on screen for
            // three seconds.
            _motionDetected.value = true
            hasCompletedCheck = true

            sensorManager.unregisterListener(this)

            getSharedPreferences("CheckResults", MODE_PRIVATE).edit().putBoolean("accel", true).apply()

            // The five-second timeout may still be queued; the flag set above makes it do nothing.
            handler.postDelayed({
                finish()
            }, 3000)
        }

    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }
}

/**
 * 加速度センサー確認画面。
 * 3軸（X・Y・Z）の加速度をリアルタイムで表示し、物理的な基板（Gセンサー）が正しく
 * 動作しているかを確認します。
 */
@Composable
fun AccelCheckScreen(
    accelValues: State<Triple<Float, Float, Float>>,
    hasSensor  : Boolean,
    motionDetected: State<Boolean>
) {
    // Reading each State's value during composition subscribes this screen, so every sensor update
    // redraws the cards and the status line.
    Column(
        modifier            = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text       = "加速度センサーチェック",
            fontSize   = 20.sp,
            fontWeight = FontWeight.Bold
        )

        if (!hasSensor) {
            Text(text = "この端末は加速度センサーに対応していません")
        } else {
            val (ax, ay, az) = accelValues.value

            // 各軸の値をカード形式で表示
            AccelSensorValueCard("X軸", ax)
            AccelSensorValueCard("Y軸", ay)
            AccelSensorValueCard("Z軸", az)

            if (motionDetected.value) {
                Text(
                    text       = "OK！動きを検出しました",
                    color      = Color.Green,
                    fontSize   = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            } else {
                Text(text = "端末を動かしてください…", color = Color.Gray)
            }
        }
    }
}

/**
 * One labeled row per axis. The value is formatted with four decimals in the default locale, so
 * 9.80665 shows as 9.8067 m/s², and the decimal mark may differ by locale.
 */
@Composable
fun AccelSensorValueCard(label: String, value: Float) {
    Card(
        modifier  = Modifier.fillMaxWidth(),
        shape     = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Row(
            modifier            = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment   = Alignment.CenterVertically
        ) {
            Text(text = label, fontSize = 16.sp)
            // m/s²単位で表示（重力加速度は約9.8）
            Text(
                text       = "%.4f m/s²".format(value),
                fontWeight = FontWeight.Medium
            )
        }
    }
}
