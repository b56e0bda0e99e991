package org.nornevio.configuration.slimimpl;

import org.nornevio.core.constant.ConfigType;

/**
 * This class will be a POJO to identify a particular service containing all the slim and impl configurations.
 *
 */
public class SlimImplIdentifier {

  /**
   * Defaults to IMPL when the no-argument constructor is used.
   */
  private ConfigType configType = ConfigType.IMPL;

  private String serviceName;

  public SlimImplIdentifier() {
  }

  public SlimImplIdentifier(ConfigType configType, String serviceName) {
    this.configType = configType;
    this.serviceName = serviceName;
  }

  public ConfigType getConfigType() {
    return configType;
  }

  public void setConfigType(ConfigType configType) {
    this.configType = configType;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

}
