package com.solrafen.phonecheckv2

import android.content.Context

/**
 * Where the shop's servers are. "report_server" and "imei_server" in the "ServerSettings"
 * preferences replace the default addresses, for instance with a stand-in on this machine.
 */
object ServerSettings {
    fun reportServer(context: Context) = read(context, "report_server", "https://report-server.example")

    fun imeiServer(context: Context) = read(context, "imei_server", "https://imei-check.example")

    private fun read(context: Context, key: String, default: String) =
        context.getSharedPreferences("ServerSettings", Context.MODE_PRIVATE).getString(key, null) ?: default
}
