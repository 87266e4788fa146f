/*
 * Holds a process-wide Compose flag that FactoryResetActivity raises and FactoryResetGuideScreen
 * lowers.
 */
package com.solrafen.phonecheckv2

import androidx.compose.runtime.mutableStateOf

object FactoryResetTrigger {
    val shouldRefresh = mutableStateOf(false)
}
