package com.renrelor.agent.service;

import com.renrelor.agent.HarvestService;
import com.renrelor.agent.IRPMService;
import com.renrelor.agent.config.ConfigService;
import com.renrelor.agent.environment.EnvironmentService;
import com.renrelor.agent.servlet.ServletService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the agent's services by name.
 */
public final class ServiceFactory {

    private static final Map<String, Service> SERVICES = new ConcurrentHashMap<String, Service>();

    private ServiceFactory() {
    }

    public static Service getService(String name) {
        return SERVICES.get(name);
    }

    public static void addService(Service service) {
        SERVICES.put(service.getName(), service);
    }

    public static ConfigService getConfigService() {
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

    public static IRPMService getRPMService() {
        return (IRPMService) getService(IRPMService.SERVICE_NAME);
    }
}
