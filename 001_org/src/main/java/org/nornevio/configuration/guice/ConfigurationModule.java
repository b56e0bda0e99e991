package org.nornevio.configuration.guice;

import com.google.inject.AbstractModule;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.nornevio.configuration.generator.ConfigJsonGenerator;
import org.nornevio.core.ServiceException;
import org.nornevio.core.annotation.Config;
import org.nornevio.core.deployment.DeploymentMode;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;
import org.nornevio.marshaller.MarshallerImpl;
import org.nornevio.marshaller.json.JacksonJsonizer;
import org.nornevio.marshaller.xml.JacksonXmlMarshaller;
import org.nornevio.marshaller.yaml.JacksonYamlMarshaller;

public class ConfigurationModule extends AbstractModule  {

  /**
   * The configured object of each class, bound under {@link Config}.
   */
  private final Map<Class<?>, Object> configObjects = new HashMap<>();

  /**
   * The classes that Config parameters take, scanned once per class loader of this class.
   */
  private static Set<Class<?>> configuredClasses;

  /**
   * Creates a guice module of the configuration module of the given profile name and the config folder path
   * 
   * @throws ServiceException 
   * */
  public ConfigurationModule(String profileToUse, String envConfigFolderPath, DeploymentMode dmode) throws ServiceException {
    bindConfigObjects(profileToUse, envConfigFolderPath, dmode);
    readConfigObjects(Paths.get(envConfigFolderPath, profileToUse));
  }

  /**
   * Reads the profile, a map of canonical class name to configuration as ConfigJsonGenerator writes
   * it, in the format its extension names. Each class that a Config parameter takes and the profile
   * leaves out gets a default instance.
   */
  private void readConfigObjects(Path profile) throws ServiceException {
    Marshaller marshaller = new MarshallerImpl(new JacksonJsonizer(), new JacksonXmlMarshaller(), new JacksonYamlMarshaller());
    try {
      DescriptorType type = DescriptorType.fromExtension(profile.toString());
      Map<?, ?> configs = marshaller.unmarshall(new String(Files.readAllBytes(profile), StandardCharsets.UTF_8), Map.class, type);
      if (configuredClasses == null) {
        configuredClasses = new ConfigJsonGenerator().classesTobeConfigured();
      }
      for (Class<?> clazz : configuredClasses) {
        configObjects.put(clazz, clazz.newInstance());
      }
      for (Map.Entry<?, ?> config : configs.entrySet()) {
        Class<?> clazz = Class.forName((String) config.getKey());
        configObjects.put(clazz, marshaller.unmarshall(marshaller.marshall(config.getValue(), type), clazz, type));
      }
    } catch (Exception e) {
      throw new ServiceException("Error in reading boot profile - " + profile + " : " + e);
    }
  }

  /**
   * Returns normally when the profile is found; otherwise it throws ServiceException with the name
   * and folder.
   */
  private void bindConfigObjects(String profileToUse, String envConfigFolderPath, DeploymentMode dmode) throws ServiceException {

    //check if profile is present in the envConfigFolder
    if(isProfilePresent(profileToUse, envConfigFolderPath)){
      return;
    }else{
      throw new ServiceException("Error in locating boot profile with name - "+ profileToUse+"at location -"+envConfigFolderPath);
    }
  }

  private boolean isProfilePresent(String pname, String folder){

    return Paths.get(folder, pname).toFile().exists();
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void configure() {
    for (Map.Entry<Class<?>, Object> config : configObjects.entrySet()) {
      bind((Class<Object>) config.getKey()).annotatedWith(Config.class).toInstance(config.getValue());
    }
  }

}
