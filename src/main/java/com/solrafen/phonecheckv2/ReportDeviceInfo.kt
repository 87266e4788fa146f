/*
 * Holds a device's identity and storage details as strings, compared by value.
 */
package com.solrafen.phonecheckv2

data class ReportDeviceInfo(
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val androidId: String,
    val imei: String,
    val storageInfo: String
)
