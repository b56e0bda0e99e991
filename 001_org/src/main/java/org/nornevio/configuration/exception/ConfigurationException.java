package org.nornevio.configuration.exception;

import org.nornevio.core.exception.CoreException;

/**
 * <p>
 * This exception will be thrown for any errors that occurred during the creation of the configurations.
 * </p>
 *
 */
public class ConfigurationException extends CoreException {

  /**
   * Wraps the cause so callers only need to catch this type.
   */
  public ConfigurationException(Throwable throwable) {
    super(throwable);
  }

  public ConfigurationException(String message) {
    super(message);
  }

}
