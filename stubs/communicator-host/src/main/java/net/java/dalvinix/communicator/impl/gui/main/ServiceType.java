// Stand-in for the communicator host program (not rebuilt here): the web-app services a user may pick (CRM, file sharing, web conferencing).
package net.java.dalvinix.communicator.impl.gui.main;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceRegistry;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;

public enum ServiceType
{
    CRM("crm"), FILESHARE_COLLABORATION("collab"), WEBCONFERENCING("webconf");

    private static final Logger sLog = Logger.getLogger(ServiceType.class);

    private final String mConfigPrefix;

    ServiceType(String category)
    {
        mConfigPrefix = "net.java.dalvinix.communicator.impl.gui.main.urlservices." + category + ".";
    }

    /** The name of the selected service (".selectedservices" is its index 1..5) if it is enabled, else null. */
    public String getNameOfSelectedService()
    {
        ScopedConfigurationService config =
            ServiceRegistry.getInstance().getService(ConfigurationService.class).user();
        String index = config.getString(mConfigPrefix + "selectedservices");
        if (index == null || !config.getBoolean(mConfigPrefix + index + ".enabled", false))
        {
            return null;
        }
        return config.getString(mConfigPrefix + index + ".name");
    }

    public void raiseUserInteractionAnalytic()
    {
        sLog.info("User opened the service ", this);
    }

    public void launchSelectedService()
    {
        sLog.info("Launch the service ", getNameOfSelectedService());
    }
}
