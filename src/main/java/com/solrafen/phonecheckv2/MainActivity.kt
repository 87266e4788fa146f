/*
 * Puts a phone inspection menu behind a login step and sends each menu tap to a separate activity.
 * MainActivity holds the only state, a Compose flag. The flag switches the screen from LoginScreen
 * to MainMenuScreen once the login callback has stored the entered ID in private preferences.
 * MainMenuScreen keeps no state: it receives one lambda per destination, and MainActivity makes
 * each one a call to open with the target activity class. The on-screen order and numbering come
 * from the order of the gridItems list, not from the parameter order.
 */
package com.solrafen.phonecheckv2

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme

/**
 * The launcher: LoginScreen first, then the menu once a user ID is stored as "user_number" in the
 * "LoginPrefs" preferences. Each menu entry starts its own activity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Phonecheckv2Theme {
                // loggedIn is kept with remember only. It is neither saved nor read back from
                // LoginPrefs, so it starts false whenever the activity creates its content, and
                // LoginScreen shows again even if an ID is already stored.
                var loggedIn by remember { mutableStateOf(false) }
                if (!loggedIn) {
                    // The ID is written with apply, which commits to disk asynchronously, so the
                    // screen switches without waiting for the write. Setting loggedIn causes
                    // recomposition into the else branch.
                    LoginScreen(onLogin = { id ->
                        getSharedPreferences("LoginPrefs", MODE_PRIVATE).edit()
                            .putString("user_number", id).apply()
                        loggedIn = true
                    })
                } else {
                    // The menu draws white text, so it sits on a dark background.
                    Box(Modifier.fillMaxSize().background(Color.Black)) {
                        // Each lambda here only calls open with a class. A new destination
                        // therefore needs a parameter on MainMenuScreen, a lambda here and an
                        // entry in gridItems before it appears on screen.
                        MainMenuScreen(
                            onSpeakerCheckClick = { open(SpeakerCheckActivity::class.java) },
                            onDeviceInfoClick = { open(DeviceInfoActivity::class.java) },
                            onTouchCheckClick = { open(TouchCheckActivity::class.java) },
                            onDotCheckClick = { open(DotCheckActivity::class.java) },
                            onVibrationCheckClick = { open(VibrationCheckActivity::class.java) },
                            onFlashlightCheckClick = { open(FlashlightCheckActivity::class.java) },
                            onCameraCheckClick = { open(CameraCheckActivity::class.java) },
                            onMicCheckClick = { open(MicCheckActivity::class.java) },
                            onGyroCheckClick = { open(GyroCheckActivity::class.java) },
                            onAccelCheckClick = { open(AccelCheckActivity::class.java) },
                            onLightCheckClick = { open(LightCheckActivity::class.java) },
                            onSummaryClick = { open(CheckSummaryActivity::class.java) },
                            onReceiverCheckClick = { open(ReceiverCheckActivity::class.java) },
                            onWifiCheckClick = { open(WifiCheckActivity::class.java) },
                            onKeyCheckClick = { open(KeyCheckActivity::class.java) },
                            onAutoCheckClick = { open(AutoCheckActivity::class.java) },
                            onFactoryResetClick = { open(FactoryResetActivity::class.java) },
                            onSimCheckClick = { open(SimCheckActivity::class.java) },
                            onExteriorDamageCheckClick = { open(ExteriorScratchActivity::class.java) },
                            onScreenScratchActivityClick = { open(ScreenScratchActivity::class.java) },
                            onSurveyClick = { open(SurveyCheckActivity::class.java) },
                            onAboutClick = { open(AboutActivity::class.java) }
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds an explicit Intent from this activity to the given class and starts it. MainActivity
     * is not finished here, and every tap starts the target again.
     */
    private fun open(activity: Class<*>) = startActivity(Intent(this, activity))
}

/**
 * Draws a header and a numbered list of tappable rows. It holds no state of its own and only
 * invokes the lambdas passed in. onAboutClick is wired to the header's 🔍 mark rather than to a
 * list row.
 */
@Composable
fun MainMenuScreen(
    onSpeakerCheckClick: () -> Unit,
    onDeviceInfoClick: () -> Unit,
    onTouchCheckClick: () -> Unit,
    onDotCheckClick: () -> Unit,
    onVibrationCheckClick: () -> Unit,
    onFlashlightCheckClick: () -> Unit,
    onCameraCheckClick: () -> Unit,
    onMicCheckClick: () -> Unit,
    onGyroCheckClick: () -> Unit,
    onAccelCheckClick: () -> Unit,
    onLightCheckClick: () -> Unit,
    onSummaryClick: () -> Unit,
    onReceiverCheckClick: () -> Unit,
    onWifiCheckClick: () -> Unit,
    onKeyCheckClick: () -> Unit,
    onAutoCheckClick: () -> Unit,
    onFactoryResetClick: () -> Unit,
    onSimCheckClick: () -> Unit,
    onExteriorDamageCheckClick: () -> Unit,
    onScreenScratchActivityClick: () -> Unit,
    onSurveyClick: () -> Unit,
    onAboutClick: () -> Unit
) {
    // Label and callback pairs. The list order is the display order, and each number shown comes
    // from the entry's position, so inserting an entry renumbers every entry below it. The list is
    // rebuilt on each recomposition.
    val gridItems = listOf(
        "全自動チェック" to onAutoCheckClick,
        "外装傷登録" to onExteriorDamageCheckClick,
        "画面傷登録" to onScreenScratchActivityClick,
        "実体キー（電源＆音量）チェック" to onKeyCheckClick,
        "スピーカー" to onSpeakerCheckClick,
        "レシーバー" to onReceiverCheckClick,
        "マイク" to onMicCheckClick,
        "カメラ" to onCameraCheckClick,
        "フラッシュ" to onFlashlightCheckClick,
        "バイブ" to onVibrationCheckClick,
        "タッチ" to onTouchCheckClick,
        "ドット抜け" to onDotCheckClick,
        "ジャイロ" to onGyroCheckClick,
        "加速度" to onAccelCheckClick,
        "明るさ" to onLightCheckClick,
        "Wi-Fi" to onWifiCheckClick,
        "SIMチェック" to onSimCheckClick,
        "端末情報" to onDeviceInfoClick,
        "検品レポート" to onSummaryClick,
        "ファクトリーリセット" to onFactoryResetClick
    )
    // verticalScroll comes before padding, so the 16 dp padding belongs to the scrolled content
    // and moves with it instead of staying fixed at the screen edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // ヘッダー
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左上ロゴ部分
            Text(
                text = "C",
                modifier = Modifier
                    .background(Color(0xFF4A90E2))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )

            // 中央タイトル
            Text(
                text = "CCCPhone Checker",
                color = Color.White,
                fontSize = 18.sp
            )

            // 右上 🔍 マーク（About画面を開く）
            Text(
                text = "🔍",
                color = Color.White,
                modifier = Modifier.clickable { onAboutClick() }
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Destructuring each pair gives title and action. index is zero-based, so index 0 renders
        // as "1. 全自動チェック" and index 19 as "20. ファクトリーリセット". In the Row, clickable is applied
        // before padding, so the 12 dp above and below the label is part of the tap target.
        gridItems.forEachIndexed { index, (title, action) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { action() }
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The number and label are one string in one Text. A single-line row in the
                // full-width Row sits at the left, and the SpaceBetween arrangement has nothing
                // else to spread.
                Text(
                    text = "${(index + 1)}. $title",
                    color = Color.White,
                    fontSize = 16.sp
                )
            }
            // A divider follows every row, including the last, so the list ends with a line.
            Divider(color = Color.DarkGray, thickness = 1.dp)
        }
    }
}
