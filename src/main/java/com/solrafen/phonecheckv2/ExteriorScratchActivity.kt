package com.solrafen.phonecheckv2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class ExteriorScratchActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The screen finishes this activity itself once a choice is saved.
            ExteriorScratchScreen()
        }
    }
}
