/*
 * Routes each notification to a handler method chosen by the handler's type, the action and the
 * data. The handler comes from NamespaceHandler's static map, so a namespace whose handler has not
 * added its listeners, or has removed them, ends in the warning branch.
 */
package net.java.dalvinix.communicator.plugin.wispa;

import net.java.dalvinix.communicator.plugin.wispa.processing.MessagingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.NamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.SettingsNamespaceHandler;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The WISPAService: hands each change to the handler of its namespace.
 */
public class WISPAServiceImpl implements WISPAService
{
    private static final Logger sLog = Logger.getLogger(WISPAServiceImpl.class);

    @Override
    public void notify(WISPANamespace namespace, WISPAAction action, Object data)
    {
        // getHandler gives null when no handler is registered for the namespace; null fails every
        // instanceof test below and so reaches the warning.
        NamespaceHandler handler = NamespaceHandler.getHandler(namespace);
        // This test must come before the general messaging branch, or a request to display a group
        // chat would be handled as a chat update. MOTION with data that is not a ChatRoom, and
        // every other action, falls to notifyUpdateChat.
        if (handler instanceof MessagingNamespaceHandler && action == WISPAAction.MOTION
            && data instanceof ChatRoom)
        {
            ((MessagingNamespaceHandler) handler).notifyDisplayGroupChat((ChatRoom) data);
        }
        else if (handler instanceof MessagingNamespaceHandler)
        {
            ((MessagingNamespaceHandler) handler).notifyUpdateChat(data);
        }
        else if (handler instanceof SettingsNamespaceHandler && data == null)
        {
            ((SettingsNamespaceHandler) handler).notifyUpdateSettings();
        }
        else if (handler instanceof SettingsNamespaceHandler)
        {
            ((SettingsNamespaceHandler) handler).notifyUpdateSettings(data);
        }
        else
        {
            // Reached for a null handler or for a handler of neither type.
            sLog.warn("No handler for ", namespace, " ", action);
        }
    }
}
