package org.nornevio.configuration.generator;

import javax.validation.constraints.NotNull;

import org.nornevio.marshaller.DescriptorType;

/**
 * 
 * Wrapper for a config string and its descriptor type.
 *
 */
public class ConfigWrapper {

  /**
   * Descriptor type of the config.
   */
  private DescriptorType descriptorType = DescriptorType.YML;
  private String config;

  /**
   * No-argument constructor, used for unmarshalling. The descriptor type defaults to YML.
   */
  public ConfigWrapper() {

  }

  /**
   * Create a config wrapper of the config string and descType
   * 
   * @param config
   *          -- Config object of type <code>String</code>
   * @param descType
   *          -- Type of {@link DescriptorType}
   */
  public ConfigWrapper(@NotNull String config, @NotNull DescriptorType descType) {
    this.setConfig(config);
    this.setDescriptorType(descType);
  }

  /**
   * Create a config wrapper of the config string with the YML descriptor type.
   * 
   * @param config
   *          -- String type of the config object
   */
  public ConfigWrapper(String config) {
    // With this constructor the descriptor type is always YML.
    this(config, DescriptorType.YML);

  }

  /**
   * @return the descriptorType
   */
  public DescriptorType getDescriptorType() {
    return descriptorType;
  }

  /**
   * @param descriptorType
   *          the descriptorType to set
   */
  public void setDescriptorType(DescriptorType descriptorType) {
    this.descriptorType = descriptorType;
  }

  /**
   * @return the config
   */
  public String getConfig() {
    return config;
  }

  /**
   * @param config
   *          the config to set
   */
  public void setConfig(String config) {
    this.config = config;
  }

}
