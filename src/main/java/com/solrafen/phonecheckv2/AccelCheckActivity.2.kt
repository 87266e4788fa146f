package com.solrafen.phonecheckv2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

        // The Boolean is read only when this screen composes, so the value cards and motion
        // message appear only when a sensor is present.
        if (!hasSensor) {
            Text(text = "この端末は加速度センサーに対応していません")
        } else {
            // Reading State.value here makes each new sensor triple redraw the cards; the first,
            // second and third values of the Triple are shown as X, Y and Z.
            val (ax, ay, az) = accelValues.value

            // 各軸の値をカード形式で表示
            AccelSensorValueCard("X軸", ax)
            AccelSensorValueCard("Y軸", ay)
            AccelSensorValueCard("Z軸", az)

            // This reads State too, so the text switches back to the prompt whenever
            // motionDetected becomes false.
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
            // The value below is formatted with four decimals in the default locale, e.g. 9.80665
            // shows as "9.8067 m/s²".
            Text(text = label, fontSize = 16.sp)
            // m/s²単位で表示（重力加速度は約9.8）
            Text(
                text       = "%.4f m/s²".format(value),
                fontWeight = FontWeight.Medium
            )
        }
    }
}
