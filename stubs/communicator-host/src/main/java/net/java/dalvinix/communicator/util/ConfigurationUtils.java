// Stand-in for the communicator host program (not rebuilt here): its getters of the user's configuration.
package net.java.dalvinix.communicator.util;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;

public class ConfigurationUtils
{
    private static final String PREFIX = "net.java.dalvinix.communicator.util.ConfigurationUtils.";

    public static boolean isVoIPEnabledInCoS()
    {
        return getBoolean("VOIP_ENABLED_IN_COS", true);
    }

    public static boolean isVoIPEnabledByUser()
    {
        return getBoolean("VOIP_ENABLED_BY_USER", true);
    }

    public static boolean isStandaloneMeetingUser()
    {
        return getBoolean("STANDALONE_MEETING_USER", false);
    }

    /** For example "BusinessGroupLine", or null. */
    public static String getSubscriberType()
    {
        return user().getString(PREFIX + "SUBSCRIBER_TYPE");
    }

    public static String getEASBusinessGroup()
    {
        return user().getString(PREFIX + "EAS_BUSINESS_GROUP");
    }

    public static int getGroupListLength()
    {
        return Integer.parseInt(user().getString(PREFIX + "GROUP_LIST_LENGTH", "0"));
    }

    public static boolean isWebinarsEnabled()
    {
        return getBoolean("WEBINARS_ENABLED", false);
    }

    public static boolean isImEnabled()
    {
        return getBoolean("IM_ENABLED", true);
    }

    public static boolean isMultiUserChatEnabled()
    {
        return getBoolean("MULTI_USER_CHAT_ENABLED", true);
    }

    public static boolean isSmsEnabled()
    {
        return getBoolean("SMS_ENABLED", false);
    }

    private static boolean getBoolean(String name, boolean defaultValue)
    {
        return user().getBoolean(PREFIX + name, defaultValue);
    }

    private static ScopedConfigurationService user()
    {
        return ServiceRegistry.getInstance().getService(ConfigurationService.class).user();
    }
}
