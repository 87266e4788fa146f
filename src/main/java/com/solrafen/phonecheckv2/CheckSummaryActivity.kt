/*
 * Shows the saved result of each device check and the saved survey answers as a scrolling list of
 * cards, and sends them once to the report server. The activity sets the back key to return to
 * MainActivity and passes two preference files to CheckSummaryScreen, which also reads the
 * SurveyResults file itself. A send builds one JSON report from the CheckResults booleans, the
 * survey entries and the device identifiers, and posts it on an IO coroutine. Only after the
 * server returns a non-empty case number does it mark the report as sent and upload the two damage
 * images under that number with uploadImageFile. The report_sent flag is saved, so the send button
 * stays hidden on later visits.
 */
package com.solrafen.phonecheckv2

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Hosts the summary screen; the work is done by the composable below.
 */
class CheckSummaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 戻るボタン処理をここで有効化
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back always leads to MainActivity. CLEAR_TOP removes any activities above an
            // existing MainActivity, and SINGLE_TOP reuses that instance instead of stacking a new
            // one; finish then closes this screen even if no MainActivity was on the stack.
            override fun handleOnBackPressed() {
                val intent = Intent(this@CheckSummaryActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
                finish()
            }
        })

        // CheckResults holds one boolean per check key, such as deviceinfo written by
        // DeviceInfoScreen, and report_sent after a send; LoginPrefs supplies user_number for the
        // report.
        val sharedPref = getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
        val loginPref = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)

        setContent {
            Phonecheckv2Theme {
                CheckSummaryScreen(sharedPref, loginPref)
            }
        }
    }
}

@Composable
fun CheckSummaryScreen(
    sharedPref: android.content.SharedPreferences,
    loginPref: android.content.SharedPreferences
) {
    // Label and preference key of each check, in display order. The same keys decide which results
    // go into the report, whether any result exists, and which cards are drawn.
    val checkItems =
                listOf(
                                "外装傷" to "exterior",
                                "画面傷" to "screen",
                                "スピーカー" to "speaker",
                                "端末情報" to "deviceinfo",
                                "実体キー" to "key",
                                "タッチ" to "touch",
                                "ジャイロ" to "gyro",
                                "加速度" to "accel",
                                "明るさ" to "light",
                                "マイク" to "mic",
                                "カメラ" to "camera",
                                "フラッシュライト" to "flash",
                                "ドット抜け" to "dot",
                                "バイブレーション" to "vibration",
                                "レシーバー" to "receiver",
                                "Wi-Fi" to "wifi",
                                "SIMカード" to "sim"
                )

    // Display names for known survey keys; a survey key not listed here is shown under its raw
    // key.
    val surveyLabelMap =
                    mapOf(
                                    "modification" to "改造品の有無",
                                    "water_damage" to "水没反応",
                                    "other_buttons" to "その他ボタンの反応",
                                    "sim_lock" to "SIMロック状態",
                                    "network_block" to "ネットワーク利用制限",
                                    "imei" to "IMEI番号",
                                    "charging_port" to "充電端子の接触",
                                    "biometric" to "指紋・顔認証の認識"
                    )

    val scrollState = rememberScrollState()
    val context = LocalContext.current

    // Starts from the saved report_sent flag, so a report sent earlier still hides the button
    // after the screen is rebuilt. The IO coroutine sets it true after a successful send, which
    // recomposes the header.
    var sendSuccess by remember { mutableStateOf(sharedPref.getBoolean("report_sent", false)) }

    // Key of the one expanded check card, or null. Tapping a card toggles it, and opening one card
    // closes any other.
    val expandedKey = remember { mutableStateOf<String?>(null) }

    // These reads are not remembered, so on each recomposition they reflect the preference files
    // as they are at that moment.
    val surveyPref = context.getSharedPreferences("SurveyResults", Context.MODE_PRIVATE)
    // Any survey entry counts. The send button and the survey cards appear only when the
    // SurveyResults file is non-empty.
    val hasSurvey = surveyPref.all.isNotEmpty()
    // A check counts as done when its key exists in CheckResults, whatever its value, so a failed
    // check also allows a send.
    val isAnyResultAvailable = checkItems.any { sharedPref.contains(it.second) }

    Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
    ) {
        Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
        ) {
            Text("チェック結果一覧", fontSize = 20.sp)

            // Header states: not sent with a survey shows the send button, which is enabled only
            // when at least one check has a result; sent with a survey shows the sent mark; with
            // no survey it shows only a dash, so a report can't be sent before the survey is done.
            if (!sendSuccess && hasSurvey) {
                Button(
                                onClick = {
                                                                                if (!isAnyResultAvailable) {
    Toast.makeText(context, "1つ以上のチェックが必要です", Toast.LENGTH_SHORT)
        .show()
    return@Button
}

    val userNumber = loginPref.getString("user_number", null)
    if (userNumber == null) {
        // Without a saved user number the report can't be tied to a user, so nothing is sent.
        Toast.makeText(context, "ユーザー情報が見つかりません", Toast.LENGTH_SHORT)
            .show()
        return@Button
    }

    val brand = Build.BRAND
    val serial =
            try {
                // getSerial needs READ_PHONE_STATE and can throw a SecurityException. Any
                // exception gives the fixed text instead, so the report always has an sn value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Build.getSerial()
                } else {
                    Build.SERIAL
                }
            } catch (e: Exception) {
                "取得不可(Android 10以上)"
            }

    val deviceId =
            Settings.Secure.getString(
                    context.contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID
            )

    val checkJson = JSONObject()

    for ((label, key) in checkItems) {
        // Only checks that were run go into check_results; a check that was not run is left out
        // rather than sent as true. Because the key exists, the default true of getBoolean is
        // never used here.
        if (sharedPref.contains(key)) {
            val result = sharedPref.getBoolean(key, true)
            checkJson.put(key, result)
        }
    }

    val reportJson = JSONObject()
    reportJson.put("user_number", userNumber)
    reportJson.put("device_id", deviceId)
    reportJson.put("check_results", checkJson)
    reportJson.put("os_version", Build.VERSION.RELEASE)
    reportJson.put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
    reportJson.put("brand", brand)
    reportJson.put("sn", serial)

    val surveyJson = JSONObject(surveyPref.all)
    reportJson.put("survey_results", surveyJson)

// OkHttpでPOST送信（非同期・IOスレッド)
    CoroutineScope(Dispatchers.IO).launch {
        // A new client is made for each send. All network work stays on the IO dispatcher because
        // execute() blocks until the server answers.
        val client = OkHttpClient()
        val jsonMedia = "application/json; charset=utf-8".toMediaTypeOrNull()
        // The body is the report's JSON text, for example
        // {"user_number":"…","check_results":{"touch":true,"mic":false},"survey_results":{…},"sn":"…"}.
        val requestBody = RequestBody.create(jsonMedia, reportJson.toString())

        // The URL is the configured report server base plus the save endpoint path; the image
        // uploads use the same base.
        val request =
                Request.Builder()
                        .url(ServerSettings.reportServer(context) + "/phonecheck_app/api/save_report.php")
                        .post(requestBody)
                        .build()

        try {
            // execute blocks this IO thread until the response arrives, and string() then reads
            // the whole body into memory.
            val response = client.newCall(request).execute()
            val body = response.body?.string()

            // A 2xx answer with a body is parsed as JSON. If that answer has no non-empty
            // case_number, there is no toast, the report is not marked sent, and the button stays
            // available.
            if (response.isSuccessful && body != null) {
                val json = JSONObject(body)
                val caseNumber = json.optString("case_number", "")
                if (caseNumber.isNotEmpty()) {
                    // The flag is saved before the image uploads, so the report stays marked sent
                    // even if an upload below fails.
                    sharedPref.edit().putBoolean("report_sent", true).apply()
                    // Compose state is written from the IO thread; the header switches from the
                    // button to the sent mark.
                    sendSuccess = true

                    // 外装傷画像をアップロード
                    val exteriorImageFile =
                            File(
                                    context.getExternalFilesDir(
                                            android.os.Environment.DIRECTORY_PICTURES
                                    ),
                                    "scratch_result.png"
                            )
                    // A missing image file is skipped. Each upload runs in turn on this coroutine,
                    // so the exterior image goes before the screen image and both finish before
                    // the toast. Their outcomes go only to standard output.
                    if (exteriorImageFile.exists()) {
                        uploadImageFile(
                                context = context,
                                imageFile = exteriorImageFile,
                                caseNumber = caseNumber,
                                targetFileName = "scratch_result.png",
                                onSuccess = { println("外装傷画像アップロード成功") },
                                onError = { err -> println("外装傷画像アップロード失敗: $err") }
                        )
                    }

                    // 画面傷画像をアップロード
                    val screenImageFile =
                            File(
                                    context.getExternalFilesDir(
                                            android.os.Environment.DIRECTORY_PICTURES
                                    ),
                                    "screen_result.png"
                            )
                    if (screenImageFile.exists()) {
                        uploadImageFile(
                                context = context,
                                imageFile = screenImageFile,
                                caseNumber = caseNumber,
                                targetFileName = "screen_result.png",
                                onSuccess = { println("画面傷画像アップロード成功") },
                                onError = { err -> println("画面傷画像アップロード失敗: $err") }
                        )
                    }

                    // トースト表示はメインスレッドで
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "送信完了しました", Toast.LENGTH_SHORT)
                                .show()
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    // Reached on a non-2xx status or a missing body.
                    Toast.makeText(context, "送信に失敗しました", Toast.LENGTH_SHORT)
                            .show()
                }
            }
        } catch (e: IOException) {
            // Connection, timeout and read failures land here, and the user sees a communication
            // error toast.
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "通信エラー", Toast.LENGTH_SHORT).show()
            }
        } catch (e: JSONException) {
            // A success status whose body is not JSON, such as an error page, fails like a
            // missing body.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "送信に失敗しました", Toast.LENGTH_SHORT).show()
            }
        }
    }
},
                                enabled = isAnyResultAvailable,
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                ) {
                    Text("送信", fontSize = 14.sp)
                }
            } else if (sendSuccess && hasSurvey) {
                Text(
                                "✅ 送信済み",
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 14.sp
                )
            } else if (!hasSurvey) {

                Text("-", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
            }
        }

        // One card per check in the fixed order, each built from fresh preference reads on every
        // recomposition.
        for ((label, key) in checkItems) {
            val hasResult = sharedPref.contains(key)
            // The default true applies only when the key is missing, and then hasResult has
            // already chosen the text.
            val isNormal = sharedPref.getBoolean(key, true)
            val isExpanded = expandedKey.value == key

            val resultText =
                            when {
                                !hasResult -> "⭕ 未チェック"
                                // Exterior and screen record whether damage was reported, so any
                                // saved value shows as reported, whatever the boolean.
                                key == "exterior" || key == "screen" -> "❗申告あり"
                                else -> if (isNormal) "✅ 正常" else "🔺 動作異常/非対応"
                            }

            // The card colour is chosen by comparing resultText. Normal gets primaryContainer,
            // abnormal gets errorContainer, and unchecked or reported entries get surfaceVariant.
            // Changing a result string means changing the matching branch here too.
            Card(
                            modifier =
                                            Modifier.fillMaxWidth().clickable {
                                                // Tapping the open card closes it; tapping another
                                                // card moves the expansion to that card.
                                                expandedKey.value = if (isExpanded) null else key
                                            },
                            shape = RoundedCornerShape(12.dp),
                            colors =
                                            CardDefaults.cardColors(
                                                            containerColor =
                                                                            when {
                                                                                resultText ==
                                                                                                "✅ 正常" ->
                                                                                                MaterialTheme.colorScheme
                                                                                                                .primaryContainer
                                                                                resultText ==
                                                                                                "🔺 動作異常/非対応" ->
                                                                                                MaterialTheme.colorScheme
                                                                                                                .errorContainer
                                                                                else ->
                                                                                                MaterialTheme.colorScheme
                                                                                                                .surfaceVariant
                                                                            }
                                            )
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top
                    ) {
                        Text(label)
                        Text(resultText)
                    }

                    // 外装傷・画面傷の画像表示
                    if ((key == "exterior" || key == "screen") && isExpanded) {
                        // These are the same file names, in the app's external Pictures directory,
                        // that the send step uploads.
                        val imageFileName =
                                        if (key == "exterior") "scratch_result.png"
                                        else "screen_result.png"

                        val imageFile =
                                        File(
                                                        context.getExternalFilesDir(
                                                                        android.os.Environment
                                                                                        .DIRECTORY_PICTURES
                                                        ),
                                                        imageFileName
                                        )

                        if (imageFile.exists()) {
                            // The image is decoded at full size and then scaled to fit a 180dp
                            // square.
                            val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                            val imageBitmap = bitmap.asImageBitmap()

                            Image(
                                            bitmap = imageBitmap,
                                            contentDescription = "$label 画像",
                                            modifier =
                                                            Modifier.size(180.dp)
                                                                            .align(
                                                                                            Alignment
                                                                                                            .CenterHorizontally
                                                                            )
                                                                            .padding(top = 8.dp),
                                            contentScale = ContentScale.Fit
                            )
                        } else {
                            Text("画像が見つかりません", modifier = Modifier.padding(top = 8.dp))
                        }
                    }
                }
            }
        }

        if (hasSurvey) {
            // Entries come in the order the preference map returns them. Values of any type are
            // shown through toString.
            val surveyMap = surveyPref.all

            for ((key, value) in surveyMap.entries) {
                val surveyLabel = surveyLabelMap[key] ?: key
                val surveyText = value.toString()

                val networkLabels = listOf("DoCoMo", "SoftBank", "au", "楽天")
                val splitNet = surveyText.split("/")
                if (key == "network_block" && splitNet.any { it != "-" }) {
                    splitNet
                            .mapIndexedNotNull { i, v ->
                                if (v != "-") {
                                    "・${networkLabels.getOrNull(i) ?: "不明"}：${v}"
                                } else null
                            }
                            .joinToString(separator = "\n")
                } else {
                    surveyText
                }

                // imei and network_block cards always use primaryContainer. Other values are
                // coloured by the marker text they contain, checked in order, so a value holding
                // both the normal and unchecked markers gets the normal colour.
                val surveyCardColor =
                                if (key == "imei" || key == "network_block") {
                                    MaterialTheme.colorScheme.primaryContainer
                                } else
                                                when {
                                                    surveyText.contains("✅ 正常") ->
                                                                    MaterialTheme.colorScheme
                                                                                    .primaryContainer
                                                    surveyText.contains("⭕ 未チェック") ->
                                                                    MaterialTheme.colorScheme
                                                                                    .surfaceVariant
                                                    // A value reporting a read failure or a
                                                    // communication error gets the error colour; any
                                                    // other text falls through to tertiaryContainer.
                                                    surveyText.contains("取得失敗") ||
                                                                    surveyText.contains(
                                                                                    "通信エラー"
                                                                    ) -> MaterialTheme.colorScheme.errorContainer
                                                    else -> MaterialTheme.colorScheme.tertiaryContainer
                                                }

                Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors =
                                                CardDefaults.cardColors(
                                                                containerColor = surveyCardColor
                                                )
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                        ) {
                            Text(surveyLabel)
                            // network_block is shown as one bullet per line, with anything between
                            // < and > removed and the ends trimmed; for example "<b>OK</b>"
                            // becomes "・OK".
                            if (key == "network_block") {
                                val lines = surveyText.lines()
                                val formatted =
                                                lines.joinToString("\n") { line ->
                                                    "・" + line.replace(Regex("<[^>]*>"), "").trim()
                                                }
                                Text(formatted, fontSize = 14.sp)
                            } else {
                                Text(surveyText, fontSize = 14.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Posts one image of the report to the report server as multipart form data: the case number the
 * report was stored under, and the file under the field targetFileName. Blocks, so it is called
 * from an IO coroutine. onSuccess follows a 2xx answer, onError gets the reason otherwise.
 */
fun uploadImageFile(
    context: Context,
    imageFile: File,
    caseNumber: String,
    targetFileName: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    // The file part's field name and file name are both targetFileName, so the server gets, for
    // example, field scratch_result.png carrying scratch_result.png alongside case_number.
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("case_number", caseNumber)
        .addFormDataPart(targetFileName, targetFileName, imageFile.asRequestBody("image/png".toMediaTypeOrNull()))
        .build()
    val request = Request.Builder()
        .url(ServerSettings.reportServer(context) + "/phonecheck_app/api/upload_image.php")
        .post(body)
        .build()
    try {
        // use closes the response after the callback, even if the callback throws.
        OkHttpClient().newCall(request).execute().use { response ->
            if (response.isSuccessful) onSuccess() else onError("HTTP ${response.code}")
        }
    } catch (e: IOException) {
        // Only IO failures are caught here; onError receives the exception's text.
        onError(e.toString())
    }
}
