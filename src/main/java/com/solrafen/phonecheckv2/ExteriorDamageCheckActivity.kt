/*
 * Shows a picture of the phone's back in a square box where each tap adds a red dot, then records
 * whether the exterior is damaged. The tapped offsets and the box's pixel size are held as Compose
 * state and passed to saveScratchImage. That function redraws the dots onto a bitmap scaled to the
 * same size and writes it as a PNG. The no-damage path deletes that PNG instead. Both paths then
 * store a flag in shared preferences and close the activity.
 */
package com.solrafen.phonecheckv2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Environment
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream

@Composable
fun ExteriorScratchScreen() {
    val context = LocalContext.current
    // Holds tap offsets in the box's pixel coordinates. Each tap builds a new list rather than
    // changing the old one, so the state change redraws the Canvas.
    var tappedPoints by remember { mutableStateOf(listOf<Offset>()) }
    val density = LocalDensity.current 
    // The size starts at 1 so it stays positive until the box measures and overwrites it during
    // composition.
    var imageWidthPx by remember { mutableStateOf(1) }
    var imageHeightPx by remember { mutableStateOf(1) }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("外装に傷がある箇所をタップしてください", style = MaterialTheme.typography.bodyMedium)
        Text("傷がなければ「外装なし」を押してください")

        Spacer(modifier = Modifier.height(16.dp))

        // 画像表示 & タップ処理
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .pointerInput(Unit) {
                    // Offsets are relative to the box's top-left corner, the same origin the
                    // Canvas and the saved bitmap use.
                    detectTapGestures { offset ->
                        tappedPoints = tappedPoints + offset
                    }
                }
        ) {
            //   Box 内の実サイズを取得
            imageWidthPx = with(density) { maxWidth.toPx().toInt() }
            // aspectRatio(1f) makes the box square, so width and height come out equal. For
            // example, a 360dp box at density 3 gives 1080 × 1080 px.
            imageHeightPx = with(density) { maxHeight.toPx().toInt() }

            Image(
                painter = painterResource(id = R.drawable.back_view),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )

            // 傷ポイントを赤丸で描画
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The on-screen radius is 10dp, which is 30 px at density 3.
                tappedPoints.forEach { point ->
                    drawCircle(
                        color = Color.Red,
                        radius = 10.dp.toPx(), // dpからpxへ変換
                        center = point
                    )
                }
            }

        }

        Spacer(modifier = Modifier.weight(1f))

        //　リセットボタン
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Clearing the list removes every dot from the Canvas. It does not touch a previously
            // saved image or preference.
            Button(
                onClick = { tappedPoints = emptyList() }
            ) { Text("リセット"
            ) }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top

        ) {

            // Marks the exterior as damaged, and it needs at least one tap first.
            Button(
                onClick = {
                    if (tappedPoints.isEmpty()) {
                        Toast.makeText(context, "少なくとも1箇所タップしてください", Toast.LENGTH_SHORT).show()
                        // Exits only the onClick lambda, so nothing is saved and the activity
                        // stays open.
                        return@Button
                    }
                    saveScratchImage(context, tappedPoints, imageWidthPx, imageHeightPx)
                    saveResultToPreferences(context, true)
                },
                modifier = Modifier.weight(1f)
            ) { Text("外装あり") }

            Spacer(modifier = Modifier.width(16.dp))

            // Removes any earlier saved image so no old scratch picture remains after a no-damage
            // result.
            Button(
                onClick = {
                    deleteScratchImage(context)
                    saveResultToPreferences(context, false)
                },
                modifier = Modifier.weight(1f)
            ) { Text("外装なし") }
        }
    }
}

/**
 * The stored value is inverted: "exterior" true means no scratch was reported. apply() writes
 * asynchronously. If the context is not a ComponentActivity itself, the safe cast yields null and
 * nothing is finished.
 */
fun saveResultToPreferences(context: Context, hasScratch: Boolean) {
    val prefs = context.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
    prefs.edit().putBoolean("exterior", !hasScratch).apply()

    (context as? ComponentActivity)?.finish()
}


fun saveScratchImage(context: Context, points: List<Offset>, widthPx: Int, heightPx: Int) {
    val originalBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.back_view)
    // Scaling to the box's pixel size lets tap offsets map onto bitmap pixels one to one. Passing
    // false turns off bilinear filtering.
    val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, widthPx, heightPx, false)
    // Canvas draws only into a mutable bitmap, hence the mutable ARGB_8888 copy.
    val bitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(bitmap)
    val paint = Paint().apply {
        color = android.graphics.Color.RED
        style = Paint.Style.FILL
    }

    for (point in points) {
        canvas.drawCircle(point.x, point.y, 20f, paint)
    }

    // Each save overwrites the single fixed file in the app-specific pictures directory, which
    // deleteScratchImage also targets. PNG is lossless, so the quality value 100 has no effect.
    // use closes the stream even if compress throws.
    val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "scratch_result.png")
    FileOutputStream(file).use {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
    }
}



fun deleteScratchImage(context: Context) {
    val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "scratch_result.png")
    // The result of delete is ignored, so a failed deletion goes unnoticed.
    if (file.exists()) file.delete()
}
