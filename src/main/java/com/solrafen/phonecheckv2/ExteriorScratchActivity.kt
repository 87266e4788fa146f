package com.solrafen.phonecheckv2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class ExteriorScratchActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // When the scratch check completes, this activity closes and the previous screen
            // returns.
            ScratchCheckScreen {
                finish() // ✅ ActivityのfinishはOK！
            }
        }
    }
}
