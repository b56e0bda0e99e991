// Stand-in for the communicator host program (not rebuilt here): the account's class of service.
package net.java.dalvinix.communicator.service.commportal;

public interface CPCos
{
    SubscribedMashups getSubscribedMashups();
    boolean getMessagingAllowed();
    boolean getClickToDialEnabled();
    boolean getClickToDialRemoteEnabled();
    boolean getIchAllowed();
    /** "ecm" or "icm" */
    String getIchServiceLevel();
    boolean getBCMSubscribed();

    interface SubscribedMashups
    {
        boolean isCallJumpAllowed();
        boolean isConferenceAllowed();
    }
}
