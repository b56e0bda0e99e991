package org.nornevio.configuration.guice;

import com.google.inject.AbstractModule;

import java.nio.file.Paths;

import org.nornevio.core.ServiceException;
import org.nornevio.core.deployment.DeploymentMode;

public class ConfigurationModule extends AbstractModule  {

  /**
   * Creates a guice module of the configuration module of the given profile name and the config folder path
   * 
   * @throws ServiceException 
   * */
  public ConfigurationModule(String profileToUse, String envConfigFolderPath, DeploymentMode dmode) throws ServiceException {
    bindConfigObjects(profileToUse, envConfigFolderPath, dmode);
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
  protected void configure() {
    super.configure();
  }

}
