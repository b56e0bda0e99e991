/*
 * Holds one service's entry for one config type in SlimImplConfigTable: the set of module classes
 * and a ConfigMap of configurations keyed by canonical class name. getConfig and addModule replace
 * a null collection with an empty one before returning or adding.
 */
package org.nornevio.configuration.slimimpl;

import com.google.inject.Module;

import java.util.HashSet;
import java.util.Set;

import org.nornevio.core.deployment.ConfigMap;

/**
 * This class signifies the data structure where the slim or the impl inject configurations will be stored of a module.
 *
 */
public class SlimImplStructure {
  private String annotationClass;

  private ConfigMap config = new ConfigMap();

  private Set<Class<? extends Module>> modules = new HashSet<>();

  public ConfigMap getConfig() {
    if (config == null) {
      setConfig(new ConfigMap());
    }
    return config;
  }

  public void setConfig(ConfigMap config) {
    this.config = config;
  }

  public Set<Class<? extends Module>> getModules() {
    return modules;
  }

  /**
   * Stores the given set itself, so a later addModule adds into the caller's set.
   */
  public void setModules(Set<Class<? extends Module>> modules) {
    this.modules = modules;
  }

  public void addModule(Class<? extends Module> module) {
    if (getModules() == null)
      setModules(new HashSet<Class<? extends Module>>());
    getModules().add(module);
  }

  public String getAnnotationClass() {
    return annotationClass;
  }

  /**
   * Returns this so the call can be chained.
   */
  public SlimImplStructure setAnnotationClass(String annotationClass) {
    this.annotationClass = annotationClass;
    return this;
  }

}
