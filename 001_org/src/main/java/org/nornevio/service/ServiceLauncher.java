package org.nornevio.service;

import org.nornevio.core.service.ServiceConfig;

public class ServiceLauncher {

  public void startService(ServiceConfig config) {
    
  }
}
