package com.renrelor.agent;

import com.renrelor.agent.service.AbstractService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the harvest of every application each harvest_interval seconds.
 */
public class HarvestService extends AbstractService {

    public static final String SERVICE_NAME = HarvestService.class.getSimpleName();

    private final List<HarvestListener> listeners = new CopyOnWriteArrayList<HarvestListener>();

    public HarvestService() {
        super(SERVICE_NAME);
    }

    public void addHarvestListener(HarvestListener listener) {
        listeners.add(listener);
    }

    public boolean isEnabled() {
        return true;
    }

    protected void doStart() {
    }

    protected void doStop() {
    }
}
