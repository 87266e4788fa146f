/*
 * Runs the screen-damage check: the user taps damaged spots on a front-view picture, and each tap
 * appears as a red dot. "Scratched" needs at least one tap; it draws the taps onto a resized copy
 * of the picture, saves that as screen_result.png, then stores the result. "No scratch" deletes
 * any earlier image and then stores the result. saveScratchResult writes an inverted flag and
 * finishes the activity, so it is the last call in each handler.
 */
package com.solrafen.phonecheckv2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream

class ScreenScratchActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The screen writes "screen" and screen_result.png, then finishes this activity.
            ScreenScratchScreen()
        }
    }
}

@Composable
fun ScreenScratchScreen() {
    val context = LocalContext.current
    // Tap positions in pixels relative to the square box. The Canvas draws them live, and the save
    // step reuses them unchanged as bitmap coordinates.
    var tappedPoints by remember { mutableStateOf(listOf<Offset>()) }

    val density = LocalDensity.current
    // Box size in pixels, recorded during composition. It starts at 1 because createScaledBitmap
    // rejects a zero size.
    var imageWidthPx by remember { mutableStateOf(1) }
    var imageHeightPx by remember { mutableStateOf(1) }

    Column(modifier = Modifier
        .fillMaxSize()
        .padding(16.dp),
        verticalArrangement = Arrangement.Top,      // 上下中央は不要（上詰め）
        horizontalAlignment = Alignment.Start       // 左寄せ
    ) {
        Text(
            text = "画面に傷がある箇所をタップしてください",
            style = MaterialTheme.typography.bodyMedium
        )

        Text(
            text = "傷がなければ「画面傷なし」を押してください"
        )
        Spacer(modifier = Modifier.height(16.dp))

        // 画像サイズ取得＆タップ対応Canvas
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f) // 四角い画像（前面）を仮定
                .pointerInput(Unit) {
                    // The pointerInput key is Unit, so the detector is set up once. It reads and
                    // replaces tappedPoints through the state delegate, so each tap appends to the
                    // latest list and triggers a redraw.
                    detectTapGestures(onTap = { offset ->
                        tappedPoints = tappedPoints + offset
                    })
                }
        ) {
            // Width equals height because of aspectRatio(1f). For example, a 360dp-wide box at
            // density 3.0 gives 1080 × 1080 px for the saved bitmap.
            imageWidthPx = with(density) { maxWidth.toPx().toInt() }
            imageHeightPx = with(density) { maxHeight.toPx().toInt() }

            Image(
                painter = painterResource(id = R.drawable.front_view),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )

            // 赤丸を描くCanvas
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Dots have a 10dp radius on screen and are drawn in the same coordinate space the
                // taps were reported in.
                for (point in tappedPoints) {
                    drawCircle(
                        color = Color.Red,
                        radius = 10.dp.toPx(),
                        center = point
                    )
                }
            }
        }

        // Takes the leftover height so both button rows sit at the bottom of the column.
        Spacer(Modifier.weight(1f))

        // ======= 赤点クリア（中央下寄せ） =======
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Clears only the dots; nothing is stored and no file is touched.
            Button(
                onClick = { tappedPoints = listOf() }
            ) {
                Text("赤点クリア")
            }
        }

        Spacer(Modifier.height(12.dp)) // 下ボタンとの間隔

        // ======= 傷あり / 傷なし（中央下寄せ） =======
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly, // 左右に間隔
            verticalAlignment = Alignment.Top
        ) {
            // 傷あり
            Button(modifier = Modifier.weight(1f),onClick = {
                if (tappedPoints.isEmpty()) {
                    Toast.makeText(context, "少なくとも1箇所タップしてください", Toast.LENGTH_SHORT).show()
                    // Leaves the click lambda only, so nothing is saved and the activity stays
                    // open. Otherwise the image is written before saveScratchResult, because that
                    // call finishes the activity.
                    return@Button
                }
                saveScreenScratchImage(context, tappedPoints, imageWidthPx, imageHeightPx)
                saveScratchResult(context, true)
            }) {
                Text("画面傷あり")
            }

            Spacer(Modifier.width(16.dp)) // ボタン間隔

            // 傷なし
            Button(modifier = Modifier.weight(1f),onClick = {
                deleteScreenScratchImage(context)
                saveScratchResult(context, false)
            }) {
                Text("画面傷なし")
            }
        }
    }
}

fun saveScratchResult(context: Context, hasScratch: Boolean) {
    val prefs = context.getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
    // The flag is stored inverted: hasScratch true writes "screen" = false, so true means the
    // screen passed.
    prefs.edit().putBoolean("screen", !hasScratch).apply() // ⚠️ 値は「不良なら false」
    // Finishes only when the context is a ComponentActivity; with any other context the result is
    // saved and nothing closes.
    if (context is ComponentActivity) context.finish()
}

fun saveScreenScratchImage(context: Context, points: List<Offset>, widthPx: Int, heightPx: Int) {
    // Decodes the same drawable shown on screen, then stretches it without filtering to the
    // recorded box size, e.g. 1080 × 1080.
    val originalBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.front_view)
    val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, widthPx, heightPx, false)
    // The scaled bitmap may be immutable and a Canvas needs a mutable one, so it is copied as
    // mutable ARGB_8888.
    val mutableBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = android.graphics.Canvas(mutableBitmap)
    val paint = Paint().apply {
        color = android.graphics.Color.RED
        style = Paint.Style.FILL
    }

    for (point in points) {
        // A radius of 20 here is in bitmap pixels, with the tap offsets used as centres.
        canvas.drawCircle(point.x, point.y, 20f, paint)
    }

    // Saves to the app-specific external Pictures folder under a fixed name. FileOutputStream
    // truncates, so each save replaces the previous image.
    val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "screen_result.png")
    FileOutputStream(file).use {
        // PNG is lossless, so the quality value of 100 has no effect.
        mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
    }
}

/**
 * Called by "no scratch" so an image from an earlier "scratched" answer does not remain beside the
 * new result.
 */
fun deleteScreenScratchImage(context: Context) {
    val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "screen_result.png")
    // A missing file is skipped, and the result of delete is not checked.
    if (file.exists()) file.delete()
}
