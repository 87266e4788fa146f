package com.solrafen.phonecheckv2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme

class CheckSummaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 戻るボタン処理をここで有効化
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val intent = Intent(this@CheckSummaryActivity, MainActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity below this one
                // instead of stacking a new copy; finish() then removes this screen.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
                finish()
            }
        })

        val sharedPref = getSharedPreferences("CheckResults", Context.MODE_PRIVATE)
        val loginPref = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)

        setContent {
            Phonecheckv2Theme {
                CheckSummaryScreen(sharedPref, loginPref)
            }
        }
    }
}
