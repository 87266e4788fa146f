package com.solrafen.phonecheckv2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class FactoryResetActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FactoryResetGuideScreen()
        }
    }

    /**
     * Raises the flag on every resume, both the first one after onCreate and each return here.
     */
    override fun onResume() {
        super.onResume()
        // 🔄 ここで更新トリガー発火！
        FactoryResetTrigger.shouldRefresh.value = true
    }
}
