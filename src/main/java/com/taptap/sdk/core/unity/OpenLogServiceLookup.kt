package com.taptap.sdk.core.unity

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Looks up the [OpenLogService] from the [ServiceManager]; throws if it is not registered.
 */
internal fun resolveOpenLog(): OpenLogService =
    ServiceManager.getService(OpenLogService::class.java) as OpenLogService
