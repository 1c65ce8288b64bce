/*
 * Adapts the initializer's session-aware callback to the engine bridge. Both outcomes follow the
 * same steps: build a result object, serialize it with the shared TapJson instance, then pass the
 * string to the bridge callback.
 */
package com.taptap.sdk.core.unity

import com.taptap.sdk.initializer.api.SessionAwareTapInitCallback
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeResult
import com.taptap.sdk.kit.internal.enginebridge.generateBridgeSuccessResult
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.encodeToString

/**
 * Forwards init results to the engine bridge as JSON-encoded [EngineBridgeResult]s,
 * with the session id as data; an empty string is sent if encoding fails.
 */
internal class InitCallbackAdapter(
    private val callback: EngineBridgeCallback
) : SessionAwareTapInitCallback {

    override fun onInitFail(errorCode: Int, errorMsg: String, sessionId: Long) {
        // The error code and message pass through unchanged, and the session id goes as decimal
        // text, so 42L becomes "42".
        val result = EngineBridgeResult(
            errorCode,
            errorMsg,
            sessionId.toString()
        )
        val json = try {
            TapJson.json.encodeToString(result)
        } catch (e: Exception) {
            // Encoding errors are logged under the "TapJson" tag and not rethrown, so the bridge
            // still gets exactly one onResult call per outcome.
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        callback.onResult(json.orEmpty())
    }

    override fun onInitSuccess(sessionId: Long) {
        val result = generateBridgeSuccessResult(sessionId.toString())
        val json = try {
            TapJson.json.encodeToString(result)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        // orEmpty turns the null from a failed encode into "", so the receiver never gets null.
        callback.onResult(json.orEmpty())
    }
}
