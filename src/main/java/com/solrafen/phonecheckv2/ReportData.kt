/*
 * Bundles a user id, named check results and device info into one report.
 */
package com.solrafen.phonecheckv2

data class ReportData(
    val uniqueUserId: String,
    val checks: Map<String, Boolean>,
    val deviceInfo: ReportDeviceInfo
)
