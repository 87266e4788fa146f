// Stand-in for the shop's report server and IMEI server, which can't be had here. It listens on
// 127.0.0.1 and serves the three calls the app makes:
//   save_report.php                       report JSON in, {"case_number": "..."} out (400 without
//                                         user_number or check_results)
//   upload_image.php                      multipart case_number + one image file (404 for an
//                                         unknown case)
//   retoro_single_imei_check_public.php   imei=<15 digits> in (400 otherwise), the carriers'
//                                         network restriction out, from imei.tsv beside this file
// Reports and images are kept in memory for as long as the server runs.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class StubServer(imeiFile: File = File("stubs/server/imei.tsv")) {
    class Report(val json: JSONObject) {
        val images = mutableMapOf<String, ByteArray>()
    }

    val reports = linkedMapOf<String, Report>()
    private val imeis = imeiFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .associate { line -> line.split("\t").let { it[0] to it.drop(1) } }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/phonecheck_app/api/save_report.php") { ex -> ex.answer { saveReport(it) } }
        server.createContext("/phonecheck_app/api/upload_image.php") { ex -> ex.answer { ex.uploadImage(it) } }
        server.createContext("/phonecheck_app/api/retoro_single_imei_check_public.php") { ex -> ex.answer { checkImei(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun HttpExchange.answer(handle: (ByteArray) -> Pair<Int, String>) {
        val (status, body) = handle(requestBody.readBytes())
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private fun saveReport(body: ByteArray): Pair<Int, String> = synchronized(this) {
        val json = runCatching { JSONObject(String(body)) }.getOrNull()
        if (json == null || !json.has("user_number") || !json.has("check_results")) {
            return 400 to """{"error": "user_number and check_results are required"}"""
        }
        val caseNumber = "C%06d".format(reports.size + 1)
        reports[caseNumber] = Report(json)
        200 to JSONObject().put("case_number", caseNumber).toString()
    }

    private fun HttpExchange.uploadImage(body: ByteArray): Pair<Int, String> = synchronized(this@StubServer) {
        val boundary = requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return 400 to """{"error": "multipart body expected"}"""
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes survive the split.
        val parts = String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val headers = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
        val report = parts["case_number"]?.let { reports[String(it)] }
            ?: return 404 to """{"error": "unknown case"}"""
        val files = parts - "case_number"
        if (files.isEmpty()) return 400 to """{"error": "no file"}"""
        report.images.putAll(files)
        200 to """{"result": "ok"}"""
    }

    private fun checkImei(body: ByteArray): Pair<Int, String> {
        val form = String(body).split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val imei = form["imei"].orEmpty()
        if (!imei.matches(Regex("\\d{15}"))) return 400 to """{"error": "imei must be 15 digits"}"""
        val marks = imeis[imei] ?: List(4) { "-" }
        val json = JSONObject()
        listOf("docomo", "softbank", "au", "rakuten").forEachIndexed { i, carrier -> json.put(carrier, marks[i]) }
        return 200 to json.toString()
    }
}
