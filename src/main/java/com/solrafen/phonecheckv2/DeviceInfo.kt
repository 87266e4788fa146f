/*
 * Holds the device details DeviceInfoActivity collects, each kept as display text for
 * DeviceInfoScreen.
 */
package com.solrafen.phonecheckv2

data class DeviceInfo(
    val brand: String,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val androidId: String,
    val imei: String,
    val serialNumber: String,
    val storageInfo: String
)
