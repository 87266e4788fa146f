/*
 * Runs a seven-question device check as a paged Compose screen that shows one question per page
 * and keeps each answer in an in-memory state map under the question's key. The
 * network-restriction page works differently: it posts a 15-digit IMEI to a server, combines four
 * carrier fields from the JSON reply into one answer, and displays a tag-stripped copy; it can
 * instead mark the device as Wi-Fi only. The page index drives both the sliding page transition
 * and the row of position dots. Answering the last page replaces the contents of the
 * "SurveyResults" preferences file with the map and then starts CheckSummaryActivity.
 */
package com.solrafen.phonecheckv2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.with
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Activity that only sets its Compose content to SurveyCheckPager, wrapped in the app theme; all
 * survey state lives inside that composable.
 */
class SurveyCheckActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Phonecheckv2Theme {
                SurveyCheckPager()
            }
        }
    }
}

@Composable
fun SurveyCheckPager() {
    val context = LocalContext.current
    // The same named private preferences file is fetched on each recomposition, but it is written
    // only when the last page is answered.
    val sharedPref = context.getSharedPreferences("SurveyResults", Context.MODE_PRIVATE)

    // The order of these pairs sets the page order, and the second item of each pair is the key
    // used in answers, in hints and in the saved preferences; network_block is at index 4, so its
    // special page is never the last page.
    val questions = listOf(
        "改造品の有無" to "modification",
        "水没反応" to "water_damage",
        "その他ボタンの反応" to "other_buttons",
        "SIMロック状態" to "sim_lock",
        "ネットワーク利用制限" to "network_block",
        "充電端子の接触" to "charging_port",
        "指紋・顔認証の認識" to "biometric"
    )

    val hints = mapOf(
        "modification" to "Root化、SuperSUなどのアプリがインストールされていますか？",
        "water_damage" to "水没シールに赤色などの変化は見られますか？",
        "other_buttons" to "カメラボタンなどの反応しないボタンはありませんか？",
        "sim_lock" to "キャリア違いのSIMで電波認識や発信は可能ですか？",
        "network_block" to "IMEI制限がないか確認してください。",
        "charging_port" to "少し動かしただけで充電が途切れることはありませんか？",
        "biometric" to "顔や指紋の認識が反応しますか？登録完了までは不要です。"
    )

    // These three labels are stored as the answer values exactly as shown, emoji included.
    val options = listOf("✅ 正常", "🔺 動作異常/非対応", "⭕ 未チェック")

    // remember keeps these values across recompositions only, unlike rememberSaveable, so they
    // start empty again if the activity is recreated.
    val answers = remember { mutableStateMapOf<String, String>() }
    // Index into questions: buttons raise it, and both AnimatedContent and the dot row read it.
    val page = remember { mutableStateOf(0) }
    val imei = remember { mutableStateOf("") }
    // Stays empty until a lookup finishes; while it is blank, the network page shows no 次へ button.
    val imeiResult = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }

    // IMEIが15桁の数字かどうかをチェック
    val isImeiValid = remember(imei.value) {
        imei.value.matches(Regex("^\\d{15}$"))
    }

    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopStart) {
        // When page changes, the new page slides in from the right edge (offset it = full width)
        // while the old page slides out to the left, and both fade.
        AnimatedContent(
            targetState = page.value,
            transitionSpec = {
                slideInHorizontally { it } + fadeIn() with slideOutHorizontally { -it } + fadeOut()
            },
            label = "SurveyQuestionPager"
        ) { index ->
            if (index < questions.size) {
                // index is AnimatedContent's own copy of the target state, so the outgoing page
                // keeps rendering its old question during the transition.
                val (question, key) = questions[index]
                // A key with no hint entry shows an empty hint line instead of failing.
                val hint = hints[key] ?: ""
                Column(
                    modifier = Modifier.fillMaxSize().padding(vertical = 40.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(30.dp))

                    Text(
                        question,
                        style = MaterialTheme.typography.headlineMedium,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                    Text(
                        hint,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )

                    // The network page swaps the three option buttons for an IMEI field, a lookup
                    // button, a settings shortcut and a Wi-Fi-only button.
                    if (key == "network_block") {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            modifier = Modifier.fillMaxWidth(0.9f),
                            horizontalAlignment = Alignment.Start
                        ) {
                            OutlinedTextField(
                                value = imei.value,
                                onValueChange = { imei.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("IMEI") },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number
                                )
                            )

                            // The form body is imei=<digits>, and the URL is the value from
                            // ServerSettings.imeiServer with a fixed path appended. The request is
                            // built on the click, executed as a blocking call on the IO
                            // dispatcher, and the results are written to state back on the main
                            // thread.
                            Button(
                                onClick = {
                                    val client = OkHttpClient()
                                    val checkedImei = imei.value
                                    val requestBody = "imei=$checkedImei"
                                        .toRequestBody("application/x-www-form-urlencoded".toMediaType())
                                    val request = Request.Builder()
                                        .url(ServerSettings.imeiServer(context) + "/phonecheck_app/api/retoro_single_imei_check_public.php")
                                        .post(requestBody)
                                        .build()

                                    isLoading.value = true
                                    CoroutineScope(Dispatchers.IO).launch {
                                        try {
                                            // execute blocks until the response arrives or throws
                                            // IOException, which is why it runs on Dispatchers.IO.
                                            val response = client.newCall(request).execute()
                                            // The body can be read only once, so it is kept as a
                                            // string here; a null body is treated as a failure
                                            // below.
                                            val result = response.body?.string()
                                            withContext(Dispatchers.Main) {
                                                isLoading.value = false
                                                // A non-2xx status or a missing body shows 取得失敗 and
                                                // leaves answers unchanged.
                                                if (response.isSuccessful && result != null) {
                                                    val json = JSONObject(result)
                                                    // optString returns an empty string for a missing
                                                    // key, so an absent carrier still appears, e.g. as
                                                    // "au:" in the saved answer.
                                                    val docomo = json.optString("docomo")
                                                    val softbank = json.optString("softbank")
                                                    val au = json.optString("au")
                                                    val rakuten = json.optString("rakuten")
                                                    // summaryにまとめて保存
                                                    answers[key] = listOf(
                                                        "DoCoMo:$docomo",
                                                        "SoftBank:$softbank",
                                                        "au:$au",
                                                        "楽天:$rakuten"
                                                    ).joinToString("/")
                                                    // The saved IMEI is the value captured when the
                                                    // button was clicked, so editing the field while the
                                                    // request runs does not change what is stored.
                                                    answers["imei"] = checkedImei
                                                    // The saved answer keeps the raw carrier strings,
                                                    // but this display text passes each one through
                                                    // cleanHtml, so "<b>x</b>" is shown as "x".
                                                    // trimIndent removes the shared leading indentation
                                                    // so all four lines start flush.
                                                    imeiResult.value = """
                                                        DoCoMo: ${cleanHtml(docomo)}
                                                        SoftBank: ${cleanHtml(softbank)}
                                                        au: ${cleanHtml(au)}
                                                        楽天: ${cleanHtml(rakuten)}
                                                    """.trimIndent()
                                                } else {
                                                    imeiResult.value = "取得失敗"
                                                }
                                            }
                                        } catch (e: IOException) {
                                            // IOException covers connection, timeout and
                                            // body-reading failures; the spinner is cleared and a
                                            // network-error message is shown.
                                            withContext(Dispatchers.Main) {
                                                isLoading.value = false
                                                imeiResult.value = "通信エラー"
                                            }
                                        } catch (e: JSONException) {
                                            // A success status whose body is not JSON, such as an
                                            // error page, fails like a missing body.
                                            withContext(Dispatchers.Main) { imeiResult.value = "取得失敗" }
                                        }
                                    }
                                },
                                enabled = isImeiValid, // 15桁入力時のみ有効
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("IMEIを確認")
                            }

                            OutlinedButton(
                                onClick = {
                                    try {
                                        // Opens the system device-information settings screen.
                                        // startActivity throws if no activity handles this action,
                                        // and the catch turns that into a toast.
                                        val intent = Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
                                        context.startActivity(intent)
                                    } catch (e: Exception) {
                                        Toast.makeText(context, "設定画面を開けません", Toast.LENGTH_SHORT).show()
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("設定画面を開く")
                            }

                            // Marks the device as Wi-Fi only by storing "-" for network_block and
                            // a label in place of the IMEI, then moves on the same way as an
                            // option button. Because network_block is not the last page, the
                            // advance branch is the one taken here.
                            Button(
                                onClick = {
                                    // Wi-Fiのみ端末処理
                                    answers["network_block"] = "-"
                                    answers["imei"] = "Wi-Fiのみ端末"

                                    if (page.value + 1 < questions.size) {
                                        // Pressing this after a successful lookup overwrites the
                                        // carrier answer and stored IMEI with the Wi-Fi-only
                                        // values.
                                        page.value += 1
                                    } else {
                                        // Every answer is written as a string. apply writes in the
                                        // background. The file is cleared first, so no key keeps its
                                        // value from an earlier device's survey.
                                        val editor = sharedPref.edit().clear()
                                        // The lambda's key shadows the page's key; each pair in
                                        // the map, including "imei", becomes a string preference.
                                        answers.forEach { (key, value) ->
                                            editor.putString(key, value)
                                        }
                                        editor.apply()
                                        Toast.makeText(context, "アンケートを保存しました", Toast.LENGTH_SHORT).show()

                                        val intent = Intent(context, CheckSummaryActivity::class.java)
                                        context.startActivity(intent)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("Wi-Fiのみ端末")
                            }
                            // The spinner replaces the result text and the 次へ button while a
                            // request runs. Once imeiResult is non-blank, including 取得失敗 or 通信エラー,
                            // 次へ appears, and pressing it after a failure leaves network_block
                            // unanswered.
                            if (isLoading.value) {
                                CircularProgressIndicator()
                            } else if (imeiResult.value.isNotBlank()) {
                                Text(imeiResult.value, fontSize = 14.sp)

                                Spacer(modifier = Modifier.height(12.dp))
                                // imeiResult表示時のみ次へ進むボタンを表示
                                Button(
                                    onClick = {
                                        page.value += 1
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(48.dp),
                                    shape = RoundedCornerShape(30.dp)
                                ) {
                                    Text("次へ")
                                }
                            }
                        }
                    } else {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            modifier = Modifier.fillMaxWidth(0.9f),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Each option stores its label under this page's key. It then
                            // advances, or, on the last page (biometric, index 6), saves and opens
                            // the summary.
                            options.forEach { choice ->
                                Button(
                                    onClick = {
                                        answers[key] = choice
                                        if (page.value + 1 < questions.size) {
                                            page.value += 1
                                        } else {
                                            // Same save sequence as the Wi-Fi-only branch. Only
                                            // keys that were answered are in the map, so clear()
                                            // ensures that keys from an earlier survey do not
                                            // survive this one.
                                            val editor = sharedPref.edit().clear()
                                            answers.forEach { (key, value) ->
                                                editor.putString(key, value)
                                            }
                                            editor.apply()
                                            Toast.makeText(context, "アンケートを保存しました", Toast.LENGTH_SHORT).show()

                                            val intent = Intent(context, CheckSummaryActivity::class.java)
                                            // The survey activity stays on the back stack beneath
                                            // the summary, with its in-memory answers intact
                                            // unless it is recreated.
                                            context.startActivity(intent)
                                        }
                                    },
                                    shape = RoundedCornerShape(30.dp),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(56.dp)
                                ) {
                                    Text(choice, style = MaterialTheme.typography.titleMedium)
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // One dot per question; the dot whose index equals page.value uses the
                        // primary color, and the rest are light gray.
                        questions.indices.forEach { i ->
                            Box(
                                Modifier
                                    .padding(4.dp)
                                    .size(10.dp)
                                    .background(
                                        if (i == page.value) MaterialTheme.colorScheme.primary else Color.LightGray,
                                        shape = RoundedCornerShape(50)
                                    )
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                }
            }
        }
    }
}

/**
 * Removes everything from "<" to the next ">" and then trims, so "<span>○</span> " becomes "○".
 * Entities such as "&amp;" are left as they are.
 */
fun cleanHtml(input: String): String = input.replace(Regex("<[^>]*>"), "").trim()
