/*
 * Static registry of the agent's services, keyed by name, plus one RPMService per application
 * name, created on first request. Each typed getter looks up its class's SERVICE_NAME and casts
 * the result, so a service must be added under that name first; a name never added gives null.
 */
package com.renrelor.agent.service;

import com.renrelor.agent.HarvestService;
import com.renrelor.agent.IRPMService;
import com.renrelor.agent.RPMService;
import com.renrelor.agent.config.ConfigService;
import com.renrelor.agent.environment.EnvironmentService;
import com.renrelor.agent.samplers.SamplerService;
import com.renrelor.agent.servlet.ServletService;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the agent's services by name.
 */
public final class ServiceFactory {

    /**
     * Concurrent map, so lookups need no lock; adding a second service with the same name replaces
     * the first.
     */
    private static final Map<String, Service> SERVICES = new ConcurrentHashMap<String, Service>();
    private static final Map<String, RPMService> RPM_SERVICES = new ConcurrentHashMap<String, RPMService>();

    private ServiceFactory() {
    }

    public static Service getService(String name) {
        return SERVICES.get(name);
    }

    public static void addService(Service service) {
        SERVICES.put(service.getName(), service);
    }

    public static ConfigService getConfigService() {
        // The cast assumes the service under that name is a ConfigService; any other type there
        // throws ClassCastException.
        return (ConfigService) getService(ConfigService.SERVICE_NAME);
    }

    public static HarvestService getHarvestService() {
        return (HarvestService) getService(HarvestService.SERVICE_NAME);
    }

    public static EnvironmentService getEnvironmentService() {
        return (EnvironmentService) getService(EnvironmentService.SERVICE_NAME);
    }

    public static ServletService getServletService() {
        return (ServletService) getService(ServletService.SERVICE_NAME);
    }

    public static SamplerService getSamplerService() {
        return (SamplerService) getService(SamplerService.SERVICE_NAME);
    }

    /**
     * The collector connection of the agent's application.
     */
    public static IRPMService getRPMService() {
        // Goes through getConfigService, so the config service must be registered before the
        // default application's connection is asked for.
        return getRPMService(getConfigService().getAgentConfig().getApplicationName());
    }

    /**
     * The collector connection of the named application, created the first time it is asked for.
     */
    public static synchronized RPMService getRPMService(String appName) {
        // The method is synchronized, so two first callers for the same name cannot each create an
        // RPMService; getRPMServices still reads the concurrent map without the lock.
        RPMService rpmService = RPM_SERVICES.get(appName);
        if (rpmService == null) {
            rpmService = new RPMService(appName);
            RPM_SERVICES.put(appName, rpmService);
        }
        return rpmService;
    }

    public static Collection<RPMService> getRPMServices() {
        // Returns the map's live values view: connections created later appear in it, and
        // iterating it does not throw on concurrent change.
        return RPM_SERVICES.values();
    }
}
