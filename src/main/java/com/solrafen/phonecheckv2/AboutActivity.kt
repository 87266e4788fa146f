/*
 * Shows a static, scrollable information page. The activity only hands its content to AboutScreen,
 * which stacks a title, company details, a description, a contact line and a tappable website line
 * in one padded column. Nothing is stored. The only action is the website tap, which passes the
 * address to another app through a view intent.
 */
package com.solrafen.phonecheckv2

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AboutActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is not wrapped in Phonecheckv2Theme, so MaterialTheme lookups in AboutScreen get
        // the library defaults.
        setContent { AboutScreen() }
    }
}

@Composable
fun AboutScreen() {
    // Remembered so the scroll offset survives recomposition instead of resetting to the top.
    val scrollState = rememberScrollState()
    val context = LocalContext.current

    // Padding comes before verticalScroll, so the 24 dp margin stays fixed around the scrolling
    // area rather than scrolling with the text.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("このアプリについて", fontSize = 22.sp, style = MaterialTheme.typography.titleLarge)

        Text(
            text = "開発会社：株式会社サンプル（サンプルショップ）\n" +
                    "所在地：東京都サンプル区サンプル町1-1-1 サンプルビル2F\n" +
                    "© 2025 Sample Ltd.",
            style = MaterialTheme.typography.bodyMedium
        )

        Divider()

        Text(
            text = "サンプルショップは、中古スマートフォン・タブレット・ノートパソコンなどを取り扱う専門店です。秋葉原の実店舗やオンラインストアを通じて、安全で安心なリユース商品を提供しています。\n\nまた、法人向けには不要在庫の回収、端末の買取、再資源化、通信サービス提供など、多岐にわたるワンストップソリューションを展開しています。",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Start
        )

        Text(
            text = "お問い合わせ：info@sample-shop.example",
            style = MaterialTheme.typography.bodyMedium
        )


        Text(
            text = "公式サイト：https://www.sample-shop.example/",
            style = MaterialTheme.typography.bodyMedium,
            color = Color(0xFF4A90E2),
            textDecoration = TextDecoration.Underline,
            modifier = Modifier.clickable {
                // The intent carries its own copy of the address, separate from the displayed
                // text, so changing one leaves the other as it was.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sample-shop.example/")))
            }
        )
    }
}
