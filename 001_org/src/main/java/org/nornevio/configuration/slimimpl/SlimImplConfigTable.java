package org.nornevio.configuration.slimimpl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.inject.Module;

import java.util.Set;

import org.nornevio.core.constant.ConfigType;

public class SlimImplConfigTable {

  private Table<String, ConfigType, SlimImplStructure> configTable = HashBasedTable.create();

  public SlimImplStructure getConfigurationTable(String serviceName, ConfigType type) {

    // Guava's row() never returns null, so a missing entry is detected only by the null get(type).
    // A missing (service, type) pair returns null.
    if (configTable.row(serviceName) != null && configTable.row(serviceName).get(type) != null)
      return configTable.row(serviceName).get(type);

    return null;
  }

  public Table<String, ConfigType, SlimImplStructure> getConfigTable() {
    return configTable;
  }

  /**
   * This method will add slim and impl module configurations.
   * 
   * @param serviceName - Canonical name of the service.
   * 
   * @param type - Config type.
   * 
   * @param modules - Set of all modules.
   */
  public void addModuleConfig(String serviceName, ConfigType type, Set<Class<? extends Module>> modules) {
    // Types other than SLIM and IMPL are ignored without any error.
    if (ConfigType.SLIM == type) {
      addSlimModules(serviceName, modules);
    } else if (ConfigType.IMPL == type) {
      addImplModules(serviceName, modules);
    }
  }

  /**
   * This method will add slim module configuration for a service.
   * 
   * @param serviceName - Canonical name of the service.
   * 
   * @param modules - Classes of all slim modules.
   */
  public void addSlimModules(String serviceName, Set<Class<? extends Module>> modules) {
    // Replaces the existing module set rather than merging into it, and keeps the existing config
    // map.
    if (getConfigurationTable(serviceName, ConfigType.SLIM) != null) {
      getConfigurationTable(serviceName, ConfigType.SLIM).setModules(modules);
    } else {
      SlimImplStructure structure = new SlimImplStructure();
      structure.setModules(modules);
      configTable.put(serviceName, ConfigType.SLIM, structure);
    }
  }

  /**
   * This method will add impl module configuration for a service.
   * 
   * @param serviceName - Canonical name of the service.
   * 
   * @param modules - Classes of all impl modules.
   */
  public void addImplModules(String serviceName, Set<Class<? extends Module>> modules) {
    if (getConfigurationTable(serviceName, ConfigType.IMPL) != null) {
      getConfigurationTable(serviceName, ConfigType.IMPL).setModules(modules);
    } else {
      SlimImplStructure structure = new SlimImplStructure();
      structure.setModules(modules);
      configTable.put(serviceName, ConfigType.IMPL, structure);
    }
  }

  /**
   * This method will add an individual configuration to the config table.
   * 
   * @param serviceName - Canonical name of the service.
   * 
   * @param configType - Type of service configuration.
   * 
   * @param canonicalName - Canonical name of the configured class.
   * 
   * @param configuration - Configuration of the class.
   */
  public void addConfiguration(String serviceName, ConfigType configType, String canonicalName, String configuration) {
    // Creates the structure on first use, so config entries can be added before any modules.
    if (getConfigurationTable(serviceName, configType) != null) {
      getConfigurationTable(serviceName, configType).getConfig().put(canonicalName, configuration);
    } else {
      SlimImplStructure structure = new SlimImplStructure();
      structure.getConfig().put(canonicalName, configuration);
      configTable.put(serviceName, configType, structure);
    }
  }
}
