/*
 * Makes the JavaScript Date clock in a WebView follow the SDK time on a fixed set of https hosts.
 * A script that replaces Date reaches the page in three ways. install and inject evaluate it
 * directly. intercept serves it when the page requests CLOCK_JS_PATH. rewriteMainDocument and
 * injectIntoResponse insert a script tag after the first head (or html) opening tag of main-frame
 * GET documents. rewriteMainDocument fetches the document itself with HttpURLConnection, without
 * following redirects, carrying cookies through CookieSink and decoding gzip. Bodies that are too
 * large, in another encoding or in an unknown charset are streamed back unchanged. The patched
 * Date asks the TapSDKTime bridge for the time, so load or install should attach it before the
 * page runs.
 */
package com.taptap.sdk.kit.internal.time

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.WeakHashMap
import java.util.zip.GZIPInputStream

/**
 * Holds no mutable state except javascriptInterfaceInstalled, which is wrapped in a synchronized
 * map so concurrent calls see one record per view.
 */
internal object TapWebClock {

    /**
     * isClockScriptUrl compares a URL's path to this exactly, so a query string after it still
     * matches but any other path does not.
     */
    internal const val CLOCK_JS_PATH = "/__tapsdk_web_clock__.js"
    /**
     * An external tag rather than inline code, so the script body is produced by intercept with
     * the time at request; scanHtml also looks for this src so a page is never given the tag
     * twice.
     */
    private const val CLOCK_SCRIPT_TAG = """<script src="$CLOCK_JS_PATH"></script>"""
    /**
     * Must equal the window.TapSDKTime name the patch script probes. Its patched Date.now calls
     * window.TapSDKTime.now() on first use and again once more than 250 ms of performance.now()
     * have passed since the last sync, extrapolating in between; without the bridge it
     * extrapolates from the time embedded in the script.
     */
    private const val JS_INTERFACE_NAME = "TapSDKTime"
    /**
     * Weak keys let destroyed WebViews be collected; true means the bridge was added, false means
     * the last attempt failed and may be retried.
     */
    private val javascriptInterfaceInstalled = Collections.synchronizedMap(WeakHashMap<WebView, Boolean>())

    /** Largest document body read into memory for rewriting. */
    internal const val MAX_HTML_BYTES = 2 shl 20

    /**
     * A host qualifies when it equals an entry or ends with a dot plus an entry, so x.<entry>
     * matches but a name that merely ends with the entry's text does not; only https URLs are
     * checked against this list.
     */
    private val INJECTABLE_HOST_SUFFIXES = listOf(
        "clock-a.example",
        "clock-b.example",
        "clock-c.example",
        "clock-d.example",
        "clock-e.example",
        "clock-f.example",
        "clock-g.example",
        "clock-h.example",
    )

    /**
     * Apply only to document fetches; a slow origin makes the fetch fail, rewriteMainDocument
     * returns null and the WebView loads the page itself.
     */
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 5_000

    /** Redirects are answered with a bounce page instead of being followed. */
    private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

    /**
     * Matches either a meta charset attribute or a content value containing charset=; group 1 or
     * group 2 holds the name. It runs over Latin-1 text of the first 4096 bytes, so ASCII markup
     * is visible whatever the real encoding.
     */
    private val META_CHARSET = (
        """<meta[^>]+charset\s*=\s*['"]?([A-Za-z0-9_:+-]+)|""" +
            """<meta[^>]+content\s*=\s*['"][^'"]*charset=([A-Za-z0-9_:+-]+)"""
        ).toRegex(setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * Finds the first src attribute in a tag's attribute text, whether double-quoted (group 1),
     * single-quoted (group 2) or unquoted (group 3).
     */
    private val SRC_ATTR = """\bsrc\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""".toRegex()

    /**
     * Loads [webUrl] through [callback] after attaching the time bridge to [view].
     */
    @JvmStatic
    fun load(view: WebView?, webUrl: String?, callback: (String, Map<String, String>) -> Unit) {
        // With no extra headers, the WebView's User-Agent is the only header that can end up in
        // the map.
        load(view, webUrl, emptyMap(), callback)
    }

    /**
     * Loads [webUrl] through [callback] with [extraHeaders]. The WebView's User-Agent is added when
     * the headers carry none.
     */
    @JvmStatic
    fun load(
        view: WebView?,
        webUrl: String?,
        extraHeaders: Map<String, String>,
        callback: (String, Map<String, String>) -> Unit,
    ) {
        // A null or blank URL returns without calling the callback and without attaching the
        // bridge.
        if (webUrl.isNullOrBlank()) return
        // A copy, so the caller's map is never modified; the bridge is attached before the
        // callback so it is already on the view when the page the callback loads starts running.
        val headers = LinkedHashMap(extraHeaders).apply {
            if (view != null) {
                addJavascriptInterface(view)
                try {
                    val userAgent = view.settings.userAgentString
                    // Added only if no header of that name exists in any letter case, so a
                    // caller-supplied User-Agent wins.
                    if (!userAgent.isNullOrBlank() && keys.none { it.equals("User-Agent", ignoreCase = true) }) {
                        put("User-Agent", userAgent)
                    }
                } catch (_: RuntimeException) {
                    // Settings access can fail; the headers are then passed on without a User-Agent.
                }
            }
        }
        // The URL is passed on as given; no injectable-host check is made here, so any page loaded
        // this way gets the bridge.
        callback(webUrl, headers)
    }

    /** Installs the time bridge and injects the clock script into the current page. */
    @JvmStatic
    fun install(view: WebView?) {
        if (view == null) return
        // Bridge first, then the script; the script still works without the bridge by
        // extrapolating from its embedded time.
        addJavascriptInterface(view)
        inject(view)
    }

    /** Inject patched [Date.now] into current page without re-install bridge. */
    @JvmStatic
    fun inject(view: WebView?) {
        if (view == null) return
        try {
            // The script text is rebuilt on each call with the current time. Each run refreshes
            // window.__TAPSDK_WEB_CLOCK__, but Date is replaced only on the first run, guarded by
            // __TAPSDK_WEB_CLOCK_PATCHED__. Exceptions are swallowed so callers need no handling.
            view.evaluateJavascript(webClockPatchScript(), null)
        } catch (_: RuntimeException) {
        }
    }

    private fun addJavascriptInterface(view: WebView) {
        // put returns the previous value: true means already installed, while null or false (a
        // failed earlier attempt) goes on to add it. Writing true before adding keeps two
        // concurrent callers from both adding the bridge.
        if (javascriptInterfaceInstalled.put(view, true) == true) return
        try {
            view.addJavascriptInterface(TapTimeJavascriptInterface(), JS_INTERFACE_NAME)
        } catch (_: RuntimeException) {
            // Records the failure so the next call tries again instead of treating the view as
            // done.
            javascriptInterfaceInstalled[view] = false
        }
    }

    /**
     * Serves the clock script for requests to [CLOCK_JS_PATH] on injectable hosts.
     */
    @JvmStatic
    fun intercept(request: WebResourceRequest?): WebResourceResponse? =
        intercept(null, request)

    /**
     * Only the request URL decides the answer; null tells the WebView to fetch the resource
     * normally.
     */
    @JvmStatic
    fun intercept(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        clockScriptResponse(request?.url?.toString())

    /**
     * Same decision made from a plain URL string.
     */
    @JvmStatic
    fun intercept(url: String?): WebResourceResponse? =
        intercept(null, url)

    @JvmStatic
    fun intercept(view: WebView?, url: String?): WebResourceResponse? =
        clockScriptResponse(url)

    private fun clockScriptResponse(url: String?): WebResourceResponse? {
        // Only the exact clock path on an injectable https host is answered, so the same path on
        // any other site reaches that site's server.
        if (!shouldServeClockScript(url)) return null
        // Rendered per request with the current SDK time; no-store below keeps the WebView from
        // reusing a copy carrying an older time.
        val script = webClockPatchScript().toByteArray(Charsets.UTF_8)
        return webResponse(
            mime = "application/javascript",
            encoding = "utf-8",
            status = 200,
            reason = "OK",
            headers = mapOf(
                "Content-Type" to "application/javascript; charset=utf-8",
                "Cache-Control" to "no-store",
            ),
            data = ByteArrayInputStream(script),
        )
    }

    /**
     * Fetches the main-frame document itself and returns it with the clock script injected, or null
     * when the request is not rewritten or the fetch fails.
     */
    @JvmStatic
    fun rewriteMainDocument(request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString()
        // Only main-frame GETs to injectable https URLs are fetched here; subresources, other
        // methods and other hosts return null and load normally.
        if (!shouldRewriteDocument(url, request?.isForMainFrame == true, request?.method)) return null
        // The WebView's own request headers are forwarded, except Accept-Encoding and Cookie,
        // which openDocumentConnection replaces.
        val headers = request?.requestHeaders ?: emptyMap()
        // A failed fetch gives null, so the WebView loads the page itself without the script tag.
        return fetchInjectedDocument(url ?: return null, headers)?.toResponse()
    }

    /**
     * Injects the clock script into an HTML response the caller already has. Bodies that are too
     * large or whose charset can't be told are passed on unchanged.
     */
    @JvmStatic
    fun injectIntoResponse(request: WebResourceRequest?, response: WebResourceResponse?): WebResourceResponse? {
        if (response == null) return null
        val url = request?.url?.toString()
        // Responses outside the rewrite rule are returned as the same object, not copied.
        if (!shouldRewriteDocument(url, request?.isForMainFrame == true, request?.method)) return response
        val mime = response.mimeType ?: ""
        // Non-HTML types such as application/json pass through untouched even on injectable hosts.
        if (!isHtmlMime(mime)) return response
        val data = response.data ?: return response
        // Kept outside readAtMost so that, if reading throws part-way, the catch below can still
        // replay the bytes already consumed.
        val buffer = ByteArrayOutputStream()
        return try {
            // MAX_HTML_BYTES is 2 shl 20, that is 2,097,152 bytes; a longer body comes back
            // incomplete with one overflow byte.
            val read = readAtMost(data, MAX_HTML_BYTES, buffer)
            if (read.complete) {
                // With no charset, the bytes already read are replayed unchanged rather than
                // decoded with a guess.
                val charset = resolveHtmlCharset(response.encoding, mime, read.bytes)
                    ?: return copyResponse(response, ByteArrayInputStream(read.bytes))
                val html = String(read.bytes, charset)
                // Decoded and re-encoded with the same charset, so the encoding the response
                // declares stays correct.
                copyResponse(response, ByteArrayInputStream(injectIntoHtml(html).toByteArray(charset)))
            } else {
                // Over the limit, the buffered bytes and the overflow byte are replayed ahead of
                // the rest of the stream, so the page arrives whole but without the script.
                copyResponse(response, replayUnread(read, data))
            }
        } catch (_: Exception) {
            // Any failure while reading or decoding replays what was buffered, followed by
            // whatever data still holds.
            copyResponse(response, SequenceInputStream(ByteArrayInputStream(buffer.toByteArray()), data))
        }
    }

    /**
     * Example: a main-frame POST, or any subframe request, to an injectable host gives false.
     */
    internal fun shouldRewriteDocument(url: String?, isMainFrame: Boolean, method: String?): Boolean =
        isMainFrame && isGet(method) && isInjectableDocumentUrl(url)

    /**
     * A clock path on an http URL or an unlisted host gives false.
     */
    internal fun shouldServeClockScript(url: String?): Boolean =
        isClockScriptUrl(url) && isInjectableDocumentUrl(url)

    /**
     * Returns null when the URL is not injectable or anything throws, a bounce page for a 3xx with
     * a usable Location, and otherwise a document that is injected only when it was read whole and
     * decoded. isInjectable and cookieSink default to the real URL check and CookieManager and can
     * be replaced.
     */
    internal fun fetchInjectedDocument(
        url: String,
        extraHeaders: Map<String, String>?,
        isInjectable: (String) -> Boolean = ::isInjectableDocumentUrl,
        cookieSink: CookieSink = AndroidCookieSink,
    ): InjectedDocument? {
        if (!isInjectable(url)) return null
        var connection: HttpURLConnection? = null
        // Stays true until the connection is handed to the replayed stream; after that only
        // closing that stream disconnects it.
        var disconnectOnError = true
        return try {
            connection = openDocumentConnection(url, extraHeaders, cookieSink)
            val status = connection.responseCode
            // Cookies from every response, redirects included, are stored, because redirects
            // aren't followed here and the WebView's next request reads them back from the store.
            cookieSink.saveFromResponse(url, setCookieValues(connection))
            if (status in REDIRECT_CODES) {
                // A missing, unparseable or non-http(s) Location makes the fetch return null, so
                // the WebView requests the original URL itself.
                val target = resolveRedirect(url, connection.getHeaderField("Location"))
                if (target == null) {
                    connection.disconnect()
                    null
                } else {
                    // The bounce page comes back with status 200 and moves the WebView on by
                    // itself, so the next main-frame request is checked and rewritten again for
                    // the new URL.
                    bounceDocument(url, target).also { connection.disconnect() }
                }
            } else {
                val contentType = connection.contentType
                val encodingAction = contentEncodingAction(connection.getHeaderField("Content-Encoding"))
                val rawStream = try {
                    // HttpURLConnection throws from inputStream for status 400 and above, so the
                    // error body comes from errorStream; if that is null inputStream is tried, and
                    // any exception leaves the body empty.
                    if (status >= 400) connection.errorStream ?: connection.inputStream else connection.inputStream
                } catch (_: Exception) {
                    null
                }
                // No stream becomes an empty body, which still yields a response with the server's
                // status. For DECODE_GZIP a corrupt gzip header throws while the stream is built,
                // and the fetch returns null.
                val body = decodeContent(rawStream, encodingAction) ?: ByteArrayInputStream(ByteArray(0))
                val bounded = readAtMost(body, MAX_HTML_BYTES)
                // Content-Encoding is kept only for PASSTHROUGH, where the body still carries that
                // encoding; after identity or decoded gzip it would no longer describe the bytes.
                val headers = copyResponseHeaders(connection, encodingAction != ContentEncodingAction.PASSTHROUGH)
                // Example: a 404 with no reason phrase is labelled Error.
                val message = connection.responseMessage?.takeIf { it.isNotBlank() }
                    ?: if (status in 200..299) "OK" else "Error"

                // Bodies over the limit, or in any encoding other than a single gzip (such as br,
                // or gzip, br), are streamed unchanged.
                if (!bounded.complete || encodingAction == ContentEncodingAction.PASSTHROUGH) {
                    // From here the connection is closed together with the replayed stream.
                    disconnectOnError = false
                    // body holds only the bytes already read, still encoded for PASSTHROUGH, while
                    // data replays them followed by the rest of the connection stream; the charset
                    // is a label taken from the first bytes, defaulting to ISO-8859-1.
                    InjectedDocument(
                        url = url,
                        body = bounded.bytes + bounded.overflow,
                        charset = (resolveHtmlCharset(null, contentType, bounded.bytes) ?: Charsets.ISO_8859_1).name(),
                        mime = mimeOf(contentType),
                        headers = headers,
                        statusCode = statusCodeForWebResourceResponse(status),
                        reason = message,
                        data = replayUnread(bounded, DisconnectingInputStream(body, connection)),
                    )
                } else {
                    // Only IDENTITY and decoded gzip reach this branch, hence the true flag; the
                    // whole body is in memory, so the connection is closed at once.
                    buildDocument(url, statusCodeForWebResourceResponse(status), message, contentType, bounded.bytes, true, headers).also {
                        connection.disconnect()
                    }
                }
            }
        } catch (_: Exception) {
            // Failures are reported as null so the WebView loads the page itself.
            if (disconnectOnError) connection?.disconnect()
            null
        } catch (throwable: Throwable) {
            // Errors such as OutOfMemoryError still release the connection before propagating.
            if (disconnectOnError) connection?.disconnect()
            throw throwable
        }
    }

    private fun openDocumentConnection(url: String, extraHeaders: Map<String, String>?, cookieSink: CookieSink): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        // The bounce page in fetchInjectedDocument takes the place of following redirects, so each
        // hop's cookies are saved and the WebView sees the new URL.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.requestMethod = "GET"
        connection.useCaches = false
        // Caller headers are copied except Accept-Encoding and Cookie, which are set below from a
        // fixed value and from the cookie store.
        extraHeaders?.forEach { (name, value) ->
            if (!name.equals("Accept-Encoding", ignoreCase = true) && !name.equals("Cookie", ignoreCase = true)) {
                connection.setRequestProperty(name, value)
            }
        }
        // Ask for an unencoded body so it can be rewritten.
        connection.setRequestProperty("Accept-Encoding", "identity")
        // Cookies come only from the sink; a null or blank value adds no Cookie header.
        cookieSink.getCookie(url)?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Cookie", it) }
        return connection
    }

    /**
     * Injection needs a 2xx status, a resolved charset, and an HTML mime type or a body that
     * starts like HTML. Example: a 404 text/html page stays unchanged, while a 200 text/plain body
     * starting with <!DOCTYPE html is injected.
     */
    private fun buildDocument(
        url: String,
        statusCode: Int,
        reason: String,
        contentType: String?,
        body: ByteArray,
        contentEncodingIdentity: Boolean,
        headers: Map<String, String>,
    ): InjectedDocument {
        val mime = mimeOf(contentType)
        val charset = resolveHtmlCharset(null, contentType, body)
        val injectedBody = if (contentEncodingIdentity && statusCode in 200..299 && charset != null &&
            (isHtmlMime(mime) || looksLikeHtml(body, charset))
        ) {
            // Re-encoded with the charset it was decoded with, which is also the charset reported
            // in the result.
            injectIntoHtml(String(body, charset)).toByteArray(charset)
        } else {
            null
        }
        if (injectedBody != null) {
            return InjectedDocument(
                url = url,
                body = injectedBody,
                charset = charset!!.name(),
                mime = mime,
                headers = headers,
                statusCode = statusCode,
                reason = reason,
            )
        }

        // The bytes stay unchanged; label them with the best charset that can be found.
        val contentCharset = charset ?: charsetFromContentType(contentType) ?: charsetFromBom(body) ?: if (isValidUtf8(body)) Charsets.UTF_8 else Charsets.ISO_8859_1
        return InjectedDocument(
            url = url,
            body = body,
            charset = contentCharset.name(),
            mime = mime,
            headers = headers,
            statusCode = statusCode,
            reason = reason,
        )
    }

    /**
     * Header names are matched ignoring case; the null key HttpURLConnection uses for the status
     * line never matches.
     */
    private fun setCookieValues(connection: HttpURLConnection): List<String> =
        connection.headerFields.orEmpty()
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatten()
            .filter { it.isNotBlank() }

    /**
     * A request with no method counts as GET.
     */
    private fun isGet(method: String?): Boolean = method.isNullOrEmpty() || method.equals("GET", ignoreCase = true)

    internal fun isClockScriptUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        return try {
            // Only the path is compared, so a query or fragment after the clock path still
            // matches; the host is checked separately by isInjectableDocumentUrl.
            URI(url).path == CLOCK_JS_PATH
        } catch (_: Exception) {
            false
        }
    }

    internal fun isInjectableDocumentUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        try {
            val parsed = URI(url)
            // Scheme must be https, so http URLs on listed hosts are never rewritten or served the
            // script.
            if (parsed.scheme?.lowercase(Locale.US) != "https") return false
            val host = parsed.host?.lowercase(Locale.US) ?: return false
            return INJECTABLE_HOST_SUFFIXES.any { host == it || host.endsWith(".$it") }
        } catch (_: Exception) {
            return false
        }
    }

    internal fun isSameDocumentUrl(first: String?, second: String?): Boolean {
        if (first.isNullOrBlank() || second.isNullOrBlank()) return false
        if (first == second) return true
        return try {
            val left = URI(first)
            val right = URI(second)
            isSameOrigin(first, second) && (left.path ?: "") == (right.path ?: "") && (left.query ?: "") == (right.query ?: "")
        } catch (_: Exception) {
            false
        }
    }

    internal fun isSameOrigin(first: String?, second: String?): Boolean {
        if (first.isNullOrBlank() || second.isNullOrBlank()) return false
        return try {
            val left = URI(first)
            val right = URI(second)
            effectiveScheme(left) == effectiveScheme(right) && (left.host ?: "").lowercase(Locale.US) == (right.host ?: "").lowercase(Locale.US) && effectivePort(left) == effectivePort(right)
        } catch (_: Exception) {
            false
        }
    }

    private fun effectiveScheme(uri: URI): String = uri.scheme.orEmpty().lowercase(Locale.US)

    /**
     * Non-http(s) URLs without a port give -1, so two such URLs compare equal on port.
     */
    private fun effectivePort(uri: URI): Int = when {
        uri.port != -1 -> uri.port
        effectiveScheme(uri) == "https" -> 443
        effectiveScheme(uri) == "http" -> 80
        else -> -1
    }

    /**
     * A substring check, so text/html; charset=utf-8 and application/xhtml+xml both count.
     */
    private fun isHtmlMime(mime: String?): Boolean =
        mime?.lowercase(Locale.US)?.let { it.contains("text/html") || it.contains("application/xhtml") } == true

    /**
     * Keeps the part before the first semicolon, e.g. text/html; charset=utf-8 gives text/html;
     * null or blank falls back to text/html.
     */
    private fun mimeOf(contentType: String?): String =
        contentType?.split(";", limit = 2)?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() } ?: "text/html"

    internal fun resolveRedirect(base: String, location: String?): String? {
        if (location.isNullOrBlank()) return null
        val resolved = try {
            URL(URL(base), location.trim()).toString()
        } catch (_: Exception) {
            return null
        }
        // Any scheme other than http or https yields null.
        val scheme = resolved.substringBefore("://", missingDelimiterValue = "").lowercase(Locale.US)
        return resolved.takeIf { scheme == "http" || scheme == "https" }
    }

    /**
     * WebResourceResponse rejects status codes from 300 to 399 and outside 100 to 599, so codes
     * are clamped and 3xx becomes 200. Examples: 42 gives 100, 304 gives 200, 700 gives 599.
     */
    internal fun statusCodeForWebResourceResponse(status: Int): Int =
        status.coerceIn(100, 599).let { if (it in 300..399) 200 else it }

    internal fun injectIntoHtml(html: String): String {
        val scan = scanHtml(html)
        // A page already carrying the clock tag is returned as is, so repeated rewrites add only
        // one tag.
        if (scan.alreadyInjected) return html
        // The tag goes right after the first head opening tag, else after the first html tag, else
        // at the very start. Example: <html><head><title>t</title> puts it at offset 12, between
        // <head> and <title>.
        val insertionAfter = when {
            scan.headTagEnd >= 0 -> scan.headTagEnd
            scan.htmlTagEnd >= 0 -> scan.htmlTagEnd
            else -> 0
        }
        return html.substring(0, insertionAfter) + CLOCK_SCRIPT_TAG + html.substring(insertionAfter)
    }

    /**
     * A single linear scan that skips comments, CDATA, declarations and the contents of raw-text
     * elements, so tags written inside them are never taken for the document's head or html tag.
     */
    private fun scanHtml(html: String): HtmlScan {
        var headTagEnd = -1
        var htmlTagEnd = -1
        var alreadyInjected = false
        var index = 0
        while (index < html.length) {
            if (html[index] != '<') {
                index += 1
                continue
            }
            when {
                html.startsWith("<!--", index) -> {
                    val end = html.indexOf("-->", startIndex = index + 4)
                    // An unclosed comment swallows the rest of the document.
                    index = if (end < 0) html.length else end + 3
                }
                html.regionMatches(index, "<![CDATA[", 0, 9, ignoreCase = true) -> {
                    index = html.indexOf("]]>", startIndex = index + 9).takeIf { it >= 0 }?.plus(3) ?: html.length
                }
                // Doctype and processing instructions are skipped to their closing '>', honouring
                // quotes.
                html.startsWith("<!", index) || html.startsWith("<?", index) -> {
                    val end = findTagClose(html, index + 2)
                    index = if (end < 0) html.length else end + 1
                }
                else -> {
                    val closing = index + 1 < html.length && html[index + 1] == '/'
                    val nameStart = if (closing) index + 2 else index + 1
                    val nameEnd = skipTagName(html, nameStart)
                    // A '<' not followed by a name character, as in a < b, is plain text.
                    if (nameEnd <= nameStart) {
                        index += 1
                        continue
                    }
                    val name = html.substring(nameStart, nameEnd).lowercase(Locale.US)
                    val tagEnd = findTagClose(html, nameEnd)
                    // An unclosed tag ends the scan; positions found before it are still used.
                    if (tagEnd < 0) break
                    val afterTag = tagEnd + 1
                    if (!closing) {
                        // A trailing slash, as in <script src=x/>, means there is no raw-text body
                        // to skip.
                        val selfClosing = tagEnd > index && html[tagEnd - 1] == '/'
                        when (name) {
                            "head" -> if (headTagEnd < 0) headTagEnd = afterTag
                            "html" -> if (htmlTagEnd < 0) htmlTagEnd = afterTag
                            "script" -> {
                                // Any script whose src path equals the clock path marks the page
                                // as injected, whatever host the src names.
                                if (scriptSrcIsClock(html, nameEnd, tagEnd)) alreadyInjected = true
                                index = if (selfClosing) afterTag else skipRawTextEnd(html, afterTag, "script")
                                continue
                            }
                            "style", "title", "textarea", "noscript" -> {
                                // The contents of these elements are skipped to their matching
                                // closing tag.
                                index = if (selfClosing) afterTag else skipRawTextEnd(html, afterTag, name)
                                continue
                            }
                        }
                    }
                    // Closing tags and all other tags just move the scan past their '>'.
                    index = afterTag
                }
            }
        }
        return HtmlScan(headTagEnd, htmlTagEnd, alreadyInjected)
    }

    /**
     * Returns the index after the matching closing tag, or html.length when there is none. A match
     * must be followed by '>' or whitespace, so </scripts is passed over while </script > is
     * accepted.
     */
    private fun skipRawTextEnd(html: String, from: Int, name: String): Int {
        var index = from
        val closing = "</$name"
        while (index < html.length) {
            val start = html.indexOf(closing, startIndex = index, ignoreCase = true)
            if (start < 0) return html.length
            val nameEnd = start + closing.length
            if (nameEnd < html.length && html[nameEnd] != '>' && !html[nameEnd].isWhitespace()) {
                index = nameEnd
                continue
            }
            val tagEnd = findTagClose(html, nameEnd)
            return if (tagEnd < 0) html.length else tagEnd + 1
        }
        return html.length
    }

    /**
     * Returns the index of the first '>' outside quotes, so <a title='x>y'> closes at its last
     * '>'; -1 when there is none.
     */
    private fun findTagClose(html: String, from: Int): Int {
        var quote: Char? = null
        for (index in from until html.length) {
            val current = html[index]
            when {
                quote != null -> if (current == quote) quote = null
                current == '"' || current == '\'' -> quote = current
                current == '>' -> return index
            }
        }
        return -1
    }

    /**
     * Tag names are letters, digits, '-' and ':'; a result equal to from means no name.
     */
    private fun skipTagName(html: String, from: Int): Int {
        var index = from
        while (index < html.length && (html[index].isLetterOrDigit() || html[index] == '-' || html[index] == ':')) index += 1
        return index
    }

    private fun scriptSrcIsClock(html: String, from: Int, toExclusive: Int): Boolean {
        if (from >= toExclusive) return false
        val attribute = SRC_ATTR.find(html.substring(from, toExclusive)) ?: return false
        // The first non-empty group is the value; an empty src yields an empty string, which never
        // matches.
        val value = attribute.groupValues[1].ifEmpty { attribute.groupValues[2].ifEmpty { attribute.groupValues[3] } }
        return clockSrcPath(value) == CLOCK_JS_PATH
    }

    /**
     * Absolute and root-relative values parse directly; others are resolved against a fixed https
     * base, so a bare __tapsdk_web_clock__.js gives /__tapsdk_web_clock__.js. If parsing fails,
     * the text before any ? or # is compared instead.
     */
    private fun clockSrcPath(value: String): String? {
        val src = value.trim()
        if (src.isEmpty()) return null
        return try {
            val uri = if (src.startsWith("http://") || src.startsWith("https://") || src.startsWith("/")) {
                URI(src)
            } else {
                URI("https://local.invalid/$src")
            }
            uri.path
        } catch (_: Exception) {
            src.substringBefore('?').substringBefore('#')
        }
    }

    /**
     * Only the UTF-8 and UTF-16 byte order marks are recognised.
     */
    private fun charsetFromBom(bytes: ByteArray): Charset? = when {
        bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() -> Charsets.UTF_8
        bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> Charsets.UTF_16BE
        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> Charsets.UTF_16LE
        else -> null
    }

    /**
     * The first directive starting with charset= decides, with quotes removed, e.g. text/html;
     * charset="utf-8" gives UTF-8; an unknown name there gives null without trying later
     * directives.
     */
    private fun charsetFromContentType(contentType: String?): Charset? {
        contentType?.split(";")?.forEach { directive ->
            val trimmed = directive.trim()
            if (trimmed.regionMatches(0, "charset=", 0, "charset=".length, ignoreCase = true)) {
                return charsetFromName(trimmed.substringAfter("=").trim().removeSurrounding("\"").removeSurrounding("'"))
            }
        }
        return null
    }

    private fun charsetFromMeta(bytes: ByteArray): Charset? {
        val scanLength = minOf(bytes.size, 4096)
        val prefix = String(bytes, 0, scanLength, Charsets.ISO_8859_1)
        val match = META_CHARSET.find(prefix) ?: return null
        val value = match.groupValues[1].ifEmpty { match.groupValues[2] }
        return charsetFromName(value)
    }

    /**
     * Unknown or illegal names give null instead of throwing, so a bad label just moves the lookup
     * on to the next source.
     */
    private fun charsetFromName(name: String?): Charset? {
        val trimmed = name?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        return try {
            Charset.forName(trimmed)
        } catch (_: Exception) {
            null
        }
    }

    /** Picks the charset of HTML bytes, or null when it can't be told. */
    internal fun resolveHtmlCharset(declaredCharset: String?, contentType: String?, bytes: ByteArray): Charset? {
        // Sources in priority order: the caller's declared encoding, the Content-Type charset, a
        // byte order mark, then a meta tag; the first that names a supported charset wins.
        charsetFromName(declaredCharset)?.let { return it }
        charsetFromContentType(contentType)?.let { return it }
        charsetFromBom(bytes)?.let { return it }
        charsetFromMeta(bytes)?.let { return it }

        // UTF-8 is only assumed for valid UTF-8 that starts like an HTML document.
        if (!isValidUtf8(bytes) || !looksLikeHtml(bytes, Charsets.UTF_8)) return null
        return Charsets.UTF_8
    }

    /**
     * Looks only at the first 256 bytes, after leading whitespace, for <!doctype html, <html or
     * <head, ignoring case; a page starting with a comment gives false.
     */
    private fun looksLikeHtml(bytes: ByteArray, charset: Charset): Boolean {
        val prefix = String(bytes, 0, minOf(bytes.size, 256), charset)
        val trimmed = prefix.dropWhile { it.isWhitespace() }.lowercase(Locale.US)
        return trimmed.startsWith("<!doctype html") || trimmed.startsWith("<html") || trimmed.startsWith("<head")
    }

    /**
     * A strict decoder, so any malformed sequence, including a multi-byte character cut off at the
     * end of the array, gives false.
     */
    private fun isValidUtf8(bytes: ByteArray): Boolean {
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * bytes holds at most maxBytes; complete means the stream ended within the limit, and overflow
     * holds what was read past the limit, which is empty when complete.
     */
    class BoundedRead(val bytes: ByteArray, val complete: Boolean, val overflow: ByteArray = ByteArray(0))

    internal fun readAtMost(
        input: InputStream,
        maxBytes: Int,
        output: ByteArrayOutputStream = ByteArrayOutputStream(),
    ): BoundedRead {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        /**
         * Reads at most maxBytes + 1 bytes in total, one more being enough to show the body is
         * larger. Example with maxBytes 4 and a 10-byte stream: 5 bytes are read, bytes is the
         * first 4, overflow the fifth, and 5 stay unread in input.
         */
        while (output.size() <= maxBytes) {
            val wanted = minOf(buffer.size, maxBytes + 1 - output.size())
            val read = input.read(buffer, 0, wanted)
            // End of stream at or below the limit, including exactly maxBytes, counts as complete.
            if (read < 0) return BoundedRead(output.toByteArray(), complete = true)
            output.write(buffer, 0, read)
        }
        val snapshot = output.toByteArray()
        return BoundedRead(snapshot.copyOf(maxBytes), complete = false, overflow = snapshot.copyOfRange(maxBytes, snapshot.size))
    }

    /**
     * Puts the consumed bytes back in front of tail so the reader sees the original byte sequence.
     */
    private fun replayUnread(read: BoundedRead, tail: InputStream): InputStream =
        SequenceInputStream(ByteArrayInputStream(read.bytes + read.overflow), tail)

    private fun copyResponseHeaders(connection: HttpURLConnection, mapContentEncoding: Boolean): Map<String, String> {
        val headers = LinkedHashMap<String, String>()
        connection.headerFields.orEmpty().forEach { (name, values) ->
            if (name.isNullOrBlank() || values.isNullOrEmpty() || isSkippedResponseHeader(name, mapContentEncoding)) return@forEach
            // Repeated headers are joined with a comma; entries with no name (the status line) or
            // no values are dropped.
            headers[name] = values.joinToString(", ")
        }
        return headers
    }

    /**
     * Content-Length no longer fits after injection or decoding, hop-by-hop headers don't apply to
     * the WebView's response, and cookies were already stored through the sink.
     */
    private fun isSkippedResponseHeader(name: String, mapContentEncoding: Boolean): Boolean {
        return when (name.lowercase(Locale.US)) {
            "content-encoding" -> mapContentEncoding
            "content-length", "connection", "transfer-encoding", "keep-alive", "proxy-connection", "set-cookie", "set-cookie2" -> true
            else -> false
        }
    }

    enum class ContentEncodingAction { IDENTITY, DECODE_GZIP, PASSTHROUGH }

    /**
     * Examples: null, empty or identity gives IDENTITY; gzip or x-gzip alone gives DECODE_GZIP;
     * br, deflate or gzip, br gives PASSTHROUGH.
     */
    internal fun contentEncodingAction(contentEncoding: String?): ContentEncodingAction {
        val encodings = contentEncoding?.split(",")?.map { it.trim().lowercase(Locale.US) }?.filter { it.isNotEmpty() }.orEmpty()
        if (encodings.isEmpty() || encodings.all { it == "identity" }) return ContentEncodingAction.IDENTITY
        val single = encodings.singleOrNull()
        if (single == "gzip" || single == "x-gzip") return ContentEncodingAction.DECODE_GZIP
        return ContentEncodingAction.PASSTHROUGH
    }

    private fun decodeContent(raw: InputStream?, action: ContentEncodingAction): InputStream? =
        when (action) {
            // GZIPInputStream reads the gzip header when constructed, so a bad header throws here
            // and fetchInjectedDocument's catch turns it into null.
            ContentEncodingAction.DECODE_GZIP -> if (raw == null) null else GZIPInputStream(raw)
            ContentEncodingAction.IDENTITY,
            ContentEncodingAction.PASSTHROUGH,
            -> raw
        }

    private fun webResponse(
        mime: String?,
        encoding: String?,
        status: Int,
        reason: String,
        headers: Map<String, String>,
        data: InputStream,
    ): WebResourceResponse {
        // A blank mime type becomes text/html. The status is clamped by
        // statusCodeForWebResourceResponse, and a blank reason becomes OK, because
        // setStatusCodeAndReasonPhrase rejects an empty phrase.
        val response = WebResourceResponse(mime?.ifBlank { null } ?: "text/html", encoding, data)
        response.setStatusCodeAndReasonPhrase(statusCodeForWebResourceResponse(status), reason.ifBlank { "OK" })
        response.responseHeaders = headers
        return response
    }

    /**
     * Keeps the original mime type, encoding, status and headers and swaps only the body stream.
     */
    private fun copyResponse(response: WebResourceResponse, data: InputStream): WebResourceResponse =
        webResponse(
            mime = response.mimeType,
            encoding = response.encoding,
            // The three-argument constructor leaves the status unset (0), which the WebView serves as 200.
            status = response.statusCode.takeIf { it != 0 } ?: 200,
            reason = response.reasonPhrase?.takeIf { it.isNotBlank() } ?: "OK",
            headers = response.responseHeaders ?: emptyMap(),
            data = data,
        )

    /**
     * Lets the WebView's close of the body also release the connection; the finally disconnects
     * even if closing the stream throws.
     */
    class DisconnectingInputStream(input: InputStream, private val connection: HttpURLConnection) : FilterInputStream(input) {
        override fun close() {
            try {
                super.close()
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Result of a document fetch. body holds the bytes read into memory, and data, when set,
     * carries the rest of a large or passthrough body and must be read instead of body.
     */
    class InjectedDocument(
        val url: String,
        val body: ByteArray,
        val charset: String,
        val mime: String = "text/html",
        val headers: Map<String, String> = emptyMap(),
        val statusCode: Int = 200,
        val reason: String = "OK",
        val data: InputStream? = null,
    ) {
        /**
         * Hand-written destructuring and copy, in the same order as the constructor parameters.
         */
        operator fun component1(): String = url
        operator fun component2(): ByteArray = body
        operator fun component3(): String = charset
        operator fun component4(): String = mime
        operator fun component5(): Map<String, String> = headers
        operator fun component6(): Int = statusCode
        operator fun component7(): String = reason
        operator fun component8(): InputStream? = data

        fun copy(
            url: String = this.url,
            body: ByteArray = this.body,
            charset: String = this.charset,
            mime: String = this.mime,
            headers: Map<String, String> = this.headers,
            statusCode: Int = this.statusCode,
            reason: String = this.reason,
            data: InputStream? = this.data,
        ): InjectedDocument = InjectedDocument(url, body, charset, mime, headers, statusCode, reason, data)

        /**
         * Decodes body with the named charset, falling back to ISO-8859-1 if the name is unknown;
         * when data is set this is only the prefix held in memory.
         */
        val html: String
            get() = String(body, charsetFromName(charset) ?: Charsets.ISO_8859_1)

        /**
         * First header whose name matches ignoring case.
         */
        fun header(name: String): String? =
            headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

        /**
         * data can be read only once, so a streamed document should be opened a single time;
         * without data each call gives a fresh stream over body.
         */
        fun openBody(): InputStream = data ?: ByteArrayInputStream(body)

        fun toResponse(): WebResourceResponse {
            val responseHeaders = LinkedHashMap(headers)
            // Content-Type is built from mime and charset only when the headers carry none, e.g.
            // text/html; charset=UTF-8.
            if (responseHeaders.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                responseHeaders["Content-Type"] = "$mime; charset=$charset"
            }
            return webResponse(mime, charset, statusCode, reason, responseHeaders, openBody())
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is InjectedDocument) return false
            return url == other.url &&
                body === other.body &&
                charset == other.charset &&
                mime == other.mime &&
                headers == other.headers &&
                statusCode == other.statusCode &&
                reason == other.reason &&
                data == other.data
        }

        override fun hashCode(): Int {
            var result = url.hashCode()
            result = 31 * result + body.contentHashCode()
            result = 31 * result + charset.hashCode()
            result = 31 * result + mime.hashCode()
            result = 31 * result + headers.hashCode()
            result = 31 * result + statusCode
            result = 31 * result + reason.hashCode()
            result = 31 * result + (data?.hashCode() ?: 0)
            return result
        }

        /**
         * Prints the whole body as a byte list, up to MAX_HTML_BYTES entries for a fully read
         * document.
         */
        override fun toString(): String =
            "InjectedDocument(url=$url, body=${body.contentToString()}, charset=$charset, " +
                "mime=$mime, headers=$headers, statusCode=$statusCode, reason=$reason, data=$data)"
    }

    /**
     * The result has no data stream, status 200 and no Set-Cookie header; cookies from the
     * redirect were stored before this page was built.
     */
    private fun bounceDocument(url: String, target: String): InjectedDocument {
        return InjectedDocument(
            url = url,
            body = redirectBounceHtml(target).toByteArray(Charsets.UTF_8),
            charset = Charsets.UTF_8.name(),
            mime = "text/html",
            headers = mapOf(
                "Content-Type" to "text/html; charset=utf-8",
                "Cache-Control" to "no-store",
            ),
        )
    }

    /**
     * Page that sends the WebView on to [target], by meta refresh and by script.
     */
    internal fun redirectBounceHtml(target: String): String {
        // The target is escaped for two contexts: as an HTML attribute for the meta refresh and as
        // a JavaScript string for location.replace. Example: a double quote in the target becomes
        // &quot; in the meta tag and \" in the script.
        val escaped = htmlAttribute(target)
        val encoded = jsStringLiteral(target)
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta http-equiv=\"refresh\" content=\"0;url=$escaped\">" +
            "<script>location.replace($encoded);</script></head><body></body></html>"
    }

    /**
     * & is replaced first, so the entities added afterwards are not escaped again.
     */
    private fun htmlAttribute(value: String): String = value
        .replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

    private fun jsStringLiteral(value: String): String = buildString {
        append('"')
        value.forEach { character ->
            when (character) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\'' -> append("\\'")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\u2028' -> append("\\u2028")
                '\u2029' -> append("\\u2029")
                '<' -> append("\\u003c")
                '>' -> append("\\u003e")
                '&' -> append("\\u0026")
                else -> if (character.code < 0x20) {
                    append("\\u")
                    append(character.code.toString(16).padStart(4, '0'))
                } else {
                    append(character)
                }
            }
        }
        append('"')
    }

    /**
     * Script that replaces `Date` with a clock based on the SDK time, re-synced through the
     * native bridge when it is present.
     */
    internal fun webClockPatchScript(tapTimeMillis: Long = TapTime.getCurrentTimeInMillis()): String =
        """
            (function(){
              try {
                var tapTime = $tapTimeMillis;
                var originPerf = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                window.__TAPSDK_WEB_CLOCK__ = {
                  tapTime: tapTime,
                  originPerf: originPerf,
                  nativeSynced: false
                };
                if (window.__TAPSDK_WEB_CLOCK_PATCHED__) return;
                window.__TAPSDK_WEB_CLOCK_PATCHED__ = true;
                var NativeDate = Date;
                function now() {
                  var state = window.__TAPSDK_WEB_CLOCK__;
                  var p = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                  try {
                    if (window.TapSDKTime && window.TapSDKTime.now) {
                      if (!state.nativeSynced || (p - state.originPerf) > 250) {
                        var nativeNow = Number(window.TapSDKTime.now());
                        if (!isNaN(nativeNow)) {
                          state.tapTime = nativeNow;
                          state.originPerf = p;
                          state.nativeSynced = true;
                          return nativeNow;
                        }
                      }
                    }
                  } catch (e) {}
                  return state.tapTime + (p - state.originPerf);
                }
                function TapDate(a, b, c, d, e, f, g) {
                  var date;
                  if (this instanceof TapDate || this instanceof NativeDate) {
                    switch (arguments.length) {
                      case 0: date = new NativeDate(now()); break;
                      case 1: date = new NativeDate(a); break;
                      case 2: date = new NativeDate(a, b); break;
                      case 3: date = new NativeDate(a, b, c); break;
                      case 4: date = new NativeDate(a, b, c, d); break;
                      case 5: date = new NativeDate(a, b, c, d, e); break;
                      case 6: date = new NativeDate(a, b, c, d, e, f); break;
                      default: date = new NativeDate(a, b, c, d, e, f, g);
                    }
                    return date;
                  }
                  return (new NativeDate(now())).toString();
                }
                TapDate.now = now;
                TapDate.parse = NativeDate.parse;
                TapDate.UTC = NativeDate.UTC;
                TapDate.prototype = NativeDate.prototype;
                Date = TapDate;
              } catch (e) {}
            })();
        """.trimIndent()

    /**
     * Reads and stores cookies for document fetches.
     */
    internal interface CookieSink {
        // Returns the Cookie header value for a URL, or null or blank for none; saveFromResponse
        // receives the raw Set-Cookie values.
        fun getCookie(url: String): String?
        fun saveFromResponse(url: String, cookies: List<String>)
    }

    /**
     * Backed by the process-wide CookieManager, so cookies saved during a fetch are the ones the
     * WebView sends on its next request.
     */
    object AndroidCookieSink : CookieSink {
        /**
         * Any failure, errors included, yields no cookie, and the fetch goes on without one.
         */
        override fun getCookie(url: String): String? = try {
            CookieManager.getInstance().getCookie(url)
        } catch (_: Throwable) {
            null
        }

        override fun saveFromResponse(url: String, cookies: List<String>) {
            // Skips CookieManager entirely when the response set no cookies.
            if (cookies.isEmpty()) return
            try {
                val manager = CookieManager.getInstance()
                cookies.forEach { manager.setCookie(url, it) }
                // flush writes the cookies to persistent storage; failures are ignored so cookie
                // handling never fails a fetch.
                manager.flush()
            } catch (_: Throwable) {
            }
        }
    }

    /** Insertion points found in a document and whether the clock script is already there. */
    data class HtmlScan(
        val headTagEnd: Int,
        val htmlTagEnd: Int,
        val alreadyInjected: Boolean,
    )
}
