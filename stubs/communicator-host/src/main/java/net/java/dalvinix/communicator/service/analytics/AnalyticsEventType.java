// Stand-in for the communicator host program (not rebuilt here): the analytics events.
package net.java.dalvinix.communicator.service.analytics;

public enum AnalyticsEventType
{
    OPENING_SETTINGS, SEND_GROUP_IM, SEND_IM, RECEIVE_IM
}
