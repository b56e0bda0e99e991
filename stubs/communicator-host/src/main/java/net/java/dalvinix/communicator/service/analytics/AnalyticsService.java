// Stand-in for the communicator host program (not rebuilt here): its analytics service.
package net.java.dalvinix.communicator.service.analytics;

import java.util.List;

public interface AnalyticsService
{
    void onEvent(AnalyticsEventType event);
    void onEventWithIncrementingCount(AnalyticsEventType event, List<String> parameters);
}
