// Stand-in for the communicator host program (not rebuilt here): its configuration service, on in-memory values; setProperty() tells the listeners.
package net.java.dalvinix.communicator.host;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;

public class HostConfiguration implements ConfigurationService
{
    private final Scope mUser = new Scope();
    private final Scope mGlobal = new Scope();

    @Override
    public Scope user()
    {
        return mUser;
    }

    @Override
    public Scope global()
    {
        return mGlobal;
    }

    public static class Scope implements ScopedConfigurationService
    {
        private final Map<String, String> mValues = new ConcurrentHashMap<>();
        private final PropertyChangeSupport mListeners = new PropertyChangeSupport(this);

        /** Sets the value, or removes it for null, and tells the property's listeners. */
        public void setProperty(String property, String value)
        {
            String old = value == null ? mValues.remove(property) : mValues.put(property, value);
            mListeners.firePropertyChange(property, old, value);
        }

        @Override
        public void addPropertyChangeListener(String property, PropertyChangeListener listener)
        {
            mListeners.addPropertyChangeListener(property, listener);
        }

        @Override
        public boolean getBoolean(String property, boolean defaultValue)
        {
            String value = mValues.get(property);
            return value == null ? defaultValue : Boolean.parseBoolean(value);
        }

        @Override
        public String getString(String property)
        {
            return mValues.get(property);
        }

        @Override
        public String getString(String property, String defaultValue)
        {
            return mValues.getOrDefault(property, defaultValue);
        }
    }
}
