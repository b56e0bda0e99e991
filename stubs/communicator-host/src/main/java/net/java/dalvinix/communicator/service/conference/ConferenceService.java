// Stand-in for the communicator host program (not rebuilt here): its conference service.
package net.java.dalvinix.communicator.service.conference;

public interface ConferenceService
{
    boolean isFullServiceEnabled();
}
