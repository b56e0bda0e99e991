// Stand-in for the communicator host program (not rebuilt here): its configuration service.
package org.jitsi.service.configuration;

public interface ConfigurationService
{
    /** The configuration of the signed-in user. */
    ScopedConfigurationService user();

    /** The configuration shared by all users of the machine. */
    ScopedConfigurationService global();
}
