/*
 * Closed set of initialization states; only Failed carries data, an error code and message.
 */
package com.taptap.sdk.initializer.api

public sealed class TapInitState {

    public object Idle : TapInitState()

    public object InProgress : TapInitState()

    public object Success : TapInitState()

    public data class Failed(val errorCode: Int, val errorMsg: String) : TapInitState()
}
