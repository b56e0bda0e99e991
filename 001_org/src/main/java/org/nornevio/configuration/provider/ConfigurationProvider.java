package org.nornevio.configuration.provider;

import com.google.inject.Inject;

import java.util.Map;

import org.nornevio.configuration.generator.ConfigWrapper;
import org.nornevio.configuration.store.ConfigurationStore;

/**
 * Provider of the config for services
 *
 */
public class ConfigurationProvider {

  /**
   * Every query below delegates directly to this store. Null or missing-key results come from the
   * store unchanged.
   */
  private ConfigurationStore configurationStore;

  /**
   * Creates the configuration provider using the different configs from {@link ConfigurationStore}
   * registered with guice
   *
   * @param configurationStore
   *          - ConfigStore object
   */
  @Inject
  public ConfigurationProvider(ConfigurationStore configurationStore) {
    this.configurationStore = configurationStore;
  }

  /**
   * Retrieves the configuration for service identified by canonical name as configuration string
   *
   * @param className
   *          -- canonical name of the service
   * @return -- configuration string from the config store
   */
  public String getConfiguration(String className) {
    // Looks up by the canonical class name alone, with no service scope.
    return configurationStore.getConfiguration(className);
  }

  /**
   * Retrieves the configuration for service identified by canonical and service name as configuration string
   *
   * @param serviceName
   *          -- name of the service
   * @param className
   *          -- class name of the service
   * @return -- configuration string from the config store
   */
  public String getConfiguration(String serviceName, String className) {
    // Service-scoped lookup, used when the same class is configured differently per service.
    return configurationStore.getConfiguration(serviceName, className);
  }

  /**
   * Retrieving the actual config instance from the config store.
   *
   * @param className
   *          -- Name of the class for which the config required
   * @return -- Object of <code>ConfigWrapper</code>
   */
  public ConfigWrapper getConfigWrapper(String className) {
    return configurationStore.getConfigWrapper(className);
  }

  /**
   * Retrieves all the configuration for a service
   * @param serviceName - Service name for which the config data required
   * @return - Map of service configuration object.
   */
  public Map<String, ConfigWrapper> getAllServiceConfiguration(String serviceName) {
    // The map is keyed by class name, as returned by the store.
    return configurationStore.getAllServiceConfig(serviceName);
  }

  /**
   * Checks if the configuration for the service canonical name is present or not
   *
   * @param className
   *          -- canonical name of the service
   * @return -- true if the config store has a configuration for it
   */
  public boolean isConfigurationPresent(String className) {
    return configurationStore.isConfigurationPresent(className);
  }
}
