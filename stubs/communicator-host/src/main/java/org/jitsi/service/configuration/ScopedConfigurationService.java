// Stand-in for the communicator host program (not rebuilt here): one scope of its configuration.
package org.jitsi.service.configuration;

import java.beans.PropertyChangeListener;

public interface ScopedConfigurationService
{
    void addPropertyChangeListener(String property, PropertyChangeListener listener);
    boolean getBoolean(String property, boolean defaultValue);
    String getString(String property);
    String getString(String property, String defaultValue);
}
