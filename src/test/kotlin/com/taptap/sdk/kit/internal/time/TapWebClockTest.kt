/*
 * Robolectric tests of TapWebClock, which makes pages in a WebView use the SDK's clock instead of
 * the device's Date. load() adds the TapSDKTime JavaScript interface and a User-Agent header
 * before loading. install() evaluates a patch script that replaces Date. intercept() serves that
 * script at a fixed path on injectable HTTPS hosts. fetchInjectedDocument(), rewriteMainDocument()
 * and injectIntoResponse() fetch or take a main-frame HTML page and insert a script tag into it.
 * Fetch tests run against a real local HttpServer that each test starts and stopServer shuts down.
 */
package com.taptap.sdk.kit.internal.time

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapWebClockTest {
    /**
     * The exact tag that injection inserts; the expected pages are built from it, so a change to
     * the tag or its path must be made here too.
     */
    private val tag = """<script src="/__tapsdk_web_clock__.js"></script>"""
    private val page = "<html><head><title>t</title></head><body></body></html>"
    /**
     * Set by serve() so that stopServer can stop it; it stays null in tests that start no server,
     * and the ?. call then does nothing.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun webView() = WebView(RuntimeEnvironment.getApplication())

    /** Serves one answer at / on 127.0.0.1 and returns the page's URL. */
    private fun serve(handler: (HttpExchange) -> Unit): String {
        // Port 0 asks the system for a free port, which serve() reads back from the bound address.
        val started = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // use closes the exchange after the handler has run, which ends the response even if the
        // handler throws.
        started.createContext("/") { exchange -> exchange.use(handler) }
        started.start()
        server = started
        return "http://127.0.0.1:${started.address.port}/"
    }

    private fun HttpExchange.reply(status: Int, body: ByteArray, vararg headers: Pair<String, String>) {
        headers.forEach { (name, value) -> responseHeaders.add(name, value) }
        // A length of -1 tells HttpServer that no body follows, as with the empty redirect reply;
        // otherwise the exact byte count is sent.
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }

    /**
     * Fake cookie store: getCookie always returns the one cookie it was given, and each save is
     * recorded as a URL and cookie list, so tests can check what the fetch handed back.
     */
    private class RecordingCookieSink(private val cookie: String?) : TapWebClock.CookieSink {
        val saved = mutableListOf<Pair<String, List<String>>>()
        override fun getCookie(url: String): String? = cookie
        override fun saveFromResponse(url: String, cookies: List<String>) {
            saved += url to cookies
        }
    }

    private fun fetch(url: String, sink: TapWebClock.CookieSink = RecordingCookieSink(null)) =
        TapWebClock.fetchInjectedDocument(url, emptyMap(), { true }, sink)

    /**
     * Minimal request for rewriteMainDocument and injectIntoResponse; the defaults describe a
     * main-frame GET, and each test changes one property to get the request skipped.
     */
    private fun request(url: String, mainFrame: Boolean = true, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun loadAddsTimeBridgeAndUserAgent() {
        val view = webView()
        var loaded: Pair<String, Map<String, String>>? = null
        TapWebClock.load(view, "https://game.clock-a.example/") { url, headers -> loaded = url to headers }

        assertEquals("https://game.clock-a.example/", loaded!!.first)
        // With no headers given, load fills User-Agent with the WebView's own string.
        assertEquals(view.settings.userAgentString, loaded!!.second["User-Agent"])
        assertTrue(shadowOf(view).getJavascriptInterface("TapSDKTime") is TapTimeJavascriptInterface)
    }

    @Test
    fun loadKeepsGivenUserAgentAndSkipsBlankUrl() {
        var headers: Map<String, String>? = null
        // The given key is lowercase and no second User-Agent is added, so the header name is
        // matched without regard to case.
        TapWebClock.load(webView(), "https://a.example/", mapOf("user-agent" to "Mine")) { _, given -> headers = given }
        assertEquals(mapOf("user-agent" to "Mine"), headers)

        var called = false
        // A URL of only whitespace counts as blank, so the loader is never called.
        TapWebClock.load(webView(), " ") { _, _ -> called = true }
        assertFalse(called)
    }

    @Test
    fun installRunsPatchScriptWithTapTime() {
        val view = webView()
        val before = TapTime.getCurrentTimeInMillis()
        TapWebClock.install(view)
        val after = TapTime.getCurrentTimeInMillis()

        val script = shadowOf(view).lastEvaluatedJavascript
        val tapTime = Regex("""var tapTime = (\d+);""").find(script)!!.groupValues[1].toLong()
        // The script's tapTime must lie between SDK times read just before and just after install,
        // which shows it is taken at install time.
        assertTrue(tapTime in before..after)
        assertTrue(script.contains("Date = TapDate;"))
    }

    @Test
    fun interceptServesScriptOnInjectableHttpsHostsOnly() {
        val response = TapWebClock.intercept("https://www.clock-a.example/__tapsdk_web_clock__.js")!!
        assertEquals("application/javascript", response.mimeType)
        // no-store keeps the WebView from caching the script, so each request has to be served
        // again.
        assertEquals("no-store", response.responseHeaders["Cache-Control"])
        assertTrue(response.data.readBytes().decodeToString().contains("var tapTime ="))

        // Each null case changes one thing: a host outside the injectable set, plain http, and a
        // different path.
        assertNull(TapWebClock.intercept("https://www.other.example/__tapsdk_web_clock__.js"))
        assertNull(TapWebClock.intercept("http://www.clock-a.example/__tapsdk_web_clock__.js"))
        assertNull(TapWebClock.intercept("https://www.clock-a.example/app.js"))
    }

    @Test
    fun fetchInjectsScriptIntoHtmlPage() {
        val url = serve { it.reply(200, page.toByteArray(), "Content-Type" to "text/html; charset=utf-8") }

        val document = fetch(url)!!
        assertEquals(200, document.statusCode)
        // The tag goes right after the opening head tag, ahead of any existing content.
        assertEquals("<html><head>$tag<title>t</title></head><body></body></html>", document.html)
    }

    @Test
    fun fetchAnswersRedirectWithBouncePage() {
        val url = serve { it.reply(302, ByteArray(0), "Location" to "/next?a=1") }

        val document = fetch(url)!!
        // The 302 is not followed. It becomes a 200 bounce page for the Location header resolved
        // against the page's URL.
        assertEquals(TapWebClock.redirectBounceHtml("${url}next?a=1"), document.html)
        assertEquals(200, document.statusCode)
    }

    @Test
    fun fetchKeepsCookiesThroughSink() {
        var sentCookie: String? = null
        val url = serve {
            sentCookie = it.requestHeaders.getFirst("Cookie")
            it.reply(200, page.toByteArray(), "Content-Type" to "text/html", "Set-Cookie" to "id=42; Path=/")
        }
        val sink = RecordingCookieSink("session=abc")

        val document = fetch(url, sink)!!
        // The sink's cookie is sent with the request. The response's Set-Cookie goes to the sink
        // together with the page URL and is removed from the headers handed back.
        assertEquals("session=abc", sentCookie)
        assertEquals(listOf(url to listOf("id=42; Path=/")), sink.saved)
        assertNull(document.header("Set-Cookie"))
    }

    @Test
    fun fetchDecodesGzipBody() {
        val gzipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(page.toByteArray()) } }
        val url = serve {
            it.reply(200, gzipped.toByteArray(), "Content-Type" to "text/html; charset=utf-8", "Content-Encoding" to "gzip")
        }

        val document = fetch(url)!!
        // The gzip body is inflated before injection, and Content-Encoding is dropped because the
        // body handed on is no longer compressed.
        assertTrue(document.html.startsWith("<html><head>$tag"))
        assertNull(document.header("Content-Encoding"))
    }

    @Test
    fun fetchPassesOverLimitBodyThroughUnchanged() {
        // The filler alone is MAX_HTML_BYTES long, so the whole body is over the limit whatever
        // the tags add.
        val body = ("<html><head></head><body>" + "x".repeat(TapWebClock.MAX_HTML_BYTES) + "</body></html>").toByteArray()
        val url = serve { it.reply(200, body, "Content-Type" to "text/html; charset=utf-8") }

        val document = fetch(url)!!
        assertEquals("UTF-8", document.charset)
        // An over-limit page is not injected: its bytes come back exactly as sent, and the charset
        // is still taken from Content-Type.
        assertArrayEquals(body, document.openBody().use { it.readBytes() })
    }

    @Test
    fun rewriteMainDocumentSkipsOtherRequests() {
        val url = "https://www.clock-a.example/index.html"
        // Sub-frame requests, non-GET requests and requests to a host outside the injectable set
        // all get null.
        assertNull(TapWebClock.rewriteMainDocument(request(url, mainFrame = false)))
        assertNull(TapWebClock.rewriteMainDocument(request(url, method = "POST")))
        assertNull(TapWebClock.rewriteMainDocument(request("https://www.other.example/index.html")))
    }

    @Test
    fun injectIntoResponseInjectsHtmlOnly() {
        val main = request("https://www.clock-a.example/")
        val html = WebResourceResponse("text/html", "utf-8", ByteArrayInputStream(page.toByteArray()))
        // The rebuilt response reports status 200 even though the input response sets none.
        val injected = TapWebClock.injectIntoResponse(main, html)!!
        assertEquals(200, injected.statusCode)
        assertTrue(injected.data.readBytes().decodeToString().startsWith("<html><head>$tag"))

        val json = WebResourceResponse("application/json", "utf-8", ByteArrayInputStream("{}".toByteArray()))
        // A non-HTML response comes back as the very same object.
        assertSame(json, TapWebClock.injectIntoResponse(main, json))
    }

    @Test
    fun injectIntoHtmlPicksInsertionPoint() {
        // Insertion rules, one per assertion. The tag goes after an opening head tag that has
        // attributes, after the html tag when there is no head, and at the very start when there
        // is neither. No second tag is added when the page already has one. Head text inside a
        // comment or a script, or a header tag, is not taken for a head tag.
        assertEquals("<html><head a=\"1\">$tag<title>", TapWebClock.injectIntoHtml("<html><head a=\"1\"><title>"))
        assertEquals("<html lang=\"en\">$tag<body>", TapWebClock.injectIntoHtml("<html lang=\"en\"><body>"))
        assertEquals("$tag<p>x</p>", TapWebClock.injectIntoHtml("<p>x</p>"))
        assertEquals("<head>$tag</head>", TapWebClock.injectIntoHtml("<head>$tag</head>"))
        assertEquals(
            "<!-- <head> --><html>$tag<script>var s = '<head>';</script><header></header>",
            TapWebClock.injectIntoHtml("<!-- <head> --><html><script>var s = '<head>';</script><header></header>"),
        )
    }
}
