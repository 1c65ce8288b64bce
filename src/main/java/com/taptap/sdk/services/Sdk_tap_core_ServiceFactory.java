/*
 * Builds the core SDK's service table, a LinkedHashMap from GidService, InitializerService and
 * OpenLogService to sets of implementation classes, kept in that insertion order. Each key goes
 * through the same three steps: seed the entry with id.a when it is absent, read the entry back,
 * then replace it with dq.y applied to the implementation class and that entry. The map is created
 * empty inside provide and the keys differ, so every call returns a new map and each absence check
 * seeds its entry.
 */
package com.taptap.sdk.services;

import com.taptap.sdk.common.services.GidService;
import com.taptap.sdk.common.services.OpenLogService;
import com.taptap.sdk.gid.GidServiceImpl;
import com.taptap.sdk.initializer.api.service.InitializerService;
import com.taptap.sdk.initializer.service.InitializerServiceImpl;
import com.taptap.sdk.openlog.internal.OpenLogServiceImpl;
import com.taptap.sdk.servicemanager.ServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import unnamed.dq;
import unnamed.id;

public final class Sdk_tap_core_ServiceFactory {
    public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
        LinkedHashMap serviceMap = new LinkedHashMap<>();
        if (serviceMap.get(GidService.class) == null) {
            serviceMap.put(GidService.class, id.a);
        }
        Set gidImplementations = (Set) serviceMap.get(GidService.class);
        serviceMap.put(GidService.class, dq.y(GidServiceImpl.class, gidImplementations));
        if (serviceMap.get(InitializerService.class) == null) {
            serviceMap.put(InitializerService.class, id.a);
        }
        Set initializerImplementations = (Set) serviceMap.get(InitializerService.class);
        serviceMap.put(InitializerService.class, dq.y(InitializerServiceImpl.class, initializerImplementations));
        if (serviceMap.get(OpenLogService.class) == null) {
            serviceMap.put(OpenLogService.class, id.a);
        }
        Set openLogImplementations = (Set) serviceMap.get(OpenLogService.class);
        serviceMap.put(OpenLogService.class, dq.y(OpenLogServiceImpl.class, openLogImplementations));
        return serviceMap;
    }
}
