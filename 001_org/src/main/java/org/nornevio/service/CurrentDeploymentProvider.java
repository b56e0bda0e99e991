/*
 * Guice provider that hands out the ServiceConfiguration injected under the Config annotation.
 * ServiceLauncher binds it as the ServiceConfiguration named CURRENT_DEPLOYMENT. Guice calls the
 * setter after construction, so get returns that same instance on every call.
 */
package org.nornevio.service;

import com.google.inject.Inject;
import com.google.inject.Provider;

import org.nornevio.core.annotation.Config;
import org.nornevio.core.deployment.ServiceConfiguration;

public class CurrentDeploymentProvider implements Provider<ServiceConfiguration> {

  private ServiceConfiguration currentDeployment;

  @Override
  public ServiceConfiguration get() {
    return getCurrentDeployment();
  }

  public ServiceConfiguration getCurrentDeployment() {
    return currentDeployment;
  }

  @Inject
  public void setCurrentDeployment(@Config ServiceConfiguration currentDeployment) {
    this.currentDeployment = currentDeployment;
  }
}
