/*
 * Keeps one shared registry of statistics samplers and, on each harvest of this agent's
 * application, asks every sampler to record into the harvest's stats engine. The static getter
 * creates the service on first use and registers it as a harvest listener and with ServiceFactory.
 * Samplers are added later and dropped on stop. Methods that touch the sampler list synchronize on
 * the service, so an addition waits for a harvest in progress.
 */
package com.renrelor.agent.instrumentation.pointcuts.hibernate;

import com.renrelor.agent.Agent;
import com.renrelor.agent.HarvestListener;
import com.renrelor.agent.service.AbstractService;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.stats.StatsEngine;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

public class HibernateStatisticsService
  extends AbstractService
  implements HarvestListener
{
  public static final String SERVICE_NAME = HibernateStatisticsService.class
    .getSimpleName();
  private final Collection<StatisticsSampler> samplers = 
    new ArrayList<StatisticsSampler>();
  private final String appName;
  
  /**
   * The class lock makes lookup and creation atomic among callers of this method, so concurrent
   * first calls create only one service.
   */
  static synchronized HibernateStatisticsService getHibernateStatisticsService(ClassLoader classLoader)
  {
    HibernateStatisticsService service = (HibernateStatisticsService)ServiceFactory.getService(SERVICE_NAME);
    if (service == null)
    {
      service = new HibernateStatisticsService();
      
      ServiceFactory.getHarvestService().addHarvestListener(service);
      

      ServiceFactory.addService(service);
    }
    return service;
  }
  
  public HibernateStatisticsService()
  {
    super(SERVICE_NAME);
    // The application name is read once here, and later harvests are compared against this value.
    this.appName = ServiceFactory.getConfigService().getAgentConfig()
      .getApplicationName();
  }
  
  public synchronized void addStatisticsSampler(StatisticsSampler sampler)
  {
    this.samplers.add(sampler);
  }
  
  public boolean isEnabled()
  {
    return true;
  }
  
  protected void doStart()
  {
  }
  
  protected synchronized void doStop()
  {
    this.samplers.clear();
  }
  
  public synchronized void beforeHarvest(String appName, StatsEngine statsEngine)
  {
    // Harvests for any other application are ignored, e.g. a service built under app A does
    // nothing on a harvest of app B.
    if (!this.appName.equals(appName)) {
      return;
    }
    // The try surrounds the whole loop, so a sampler that throws stops the remaining samplers for
    // this harvest; the error is logged only at FINE.
    try
    {
      for (StatisticsSampler sampler : this.samplers) {
        sampler.recordStats(statsEngine);
      }
    }
    catch (Exception e)
    {
      String msg = MessageFormat.format(
        "Hibernate statistics gathering error: {0}", e);
      Agent.LOG.fine(msg);
    }
  }
  
  public void afterHarvest(String appName) {}
}
