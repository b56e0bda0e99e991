package net.java.dalvinix.communicator.service.wispaservice;

/**
 * The WISPA plug-in's service: the host and the plug-in's own listeners hand it what changed, and it pushes that
 * to the WISPA clients through the handler of the namespace.
 */
public interface WISPAService
{
    /**
     * @param namespace the namespace whose clients are told
     * @param action DATA for a change (a protocol event, or for SETTINGS null or the call manager's DND state),
     *               MOTION to display a group chat (the ChatRoom)
     * @param data what changed
     */
    void notify(WISPANamespace namespace, WISPAAction action, Object data);
}
