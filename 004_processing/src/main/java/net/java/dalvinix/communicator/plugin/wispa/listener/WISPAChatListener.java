/*
 * Turns the protocol's one-to-one message, chat room message, room presence and file transfer
 * callbacks into MESSAGING DATA notifications, passing each event object unchanged to the
 * WISPAService. Chat room creation is the one callback that forwards nothing: it registers this
 * same object on the new room, so that room's later messages come back in through the chat room
 * message methods. The only state is the service reference.
 */
package net.java.dalvinix.communicator.plugin.wispa.listener;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomCreatedListener;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferProgressEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferRequestEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageListener;
import net.java.dalvinix.communicator.service.protocol.event.OneToOneMessageEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

/**
 * Hands the protocol's message, chat room and file transfer events to the WISPAService as messaging DATA; it also
 * listens to the messages of each chat room created after it was added.
 */
public class WISPAChatListener implements MessageListener, ChatRoomMessageListener,
    LocalUserChatRoomPresenceListener, ChatRoomCreatedListener, FileTransferListener
{
    /**
     * Set once in the constructor; every forwarded event goes to it.
     */
    private final WISPAService mWISPAService;

    public WISPAChatListener(WISPAService wispaService)
    {
        mWISPAService = wispaService;
    }

    /**
     * Every event uses MESSAGING and DATA. With WISPAServiceImpl, DATA never matches the MOTION
     * branch, so the event reaches the messaging handler's notifyUpdateChat.
     */
    private void forward(Object event)
    {
        mWISPAService.notify(WISPANamespace.MESSAGING, WISPAAction.DATA, event);
    }

    /**
     * The one-to-one and chat room overloads are forwarded the same way, so the event's own class
     * is the only thing that tells them apart downstream.
     */
    @Override
    public void messageReceived(OneToOneMessageEvent event)
    {
        forward(event);
    }

    @Override
    public void messageDelivered(OneToOneMessageEvent event)
    {
        forward(event);
    }

    @Override
    public void messageDeliveryFailed(MessageFailedEvent event)
    {
        // Failures are forwarded as events too, not logged here.
        forward(event);
    }

    @Override
    public void messageReceived(ChatRoomMessageEvent event)
    {
        forward(event);
    }

    @Override
    public void messageDelivered(ChatRoomMessageEvent event)
    {
        forward(event);
    }

    @Override
    public void messageDeliveryFailed(ChatRoomMessageDeliveryFailedEvent event)
    {
        forward(event);
    }

    /**
     * Changes in the local user's presence in a room travel on the same DATA path as messages.
     */
    @Override
    public void localUserPresenceChanged(LocalUserChatRoomPresenceChangeEvent event)
    {
        forward(event);
    }

    @Override
    public void chatRoomCreated(ChatRoom room)
    {
        // Registering as the room's message listener is what routes its received, delivered and
        // failed messages into forward(); nothing is sent for the creation itself.
        room.addMessageListener(this);
    }

    /**
     * File transfer callbacks follow the same path; the event is passed as it came.
     */
    @Override
    public void fileTransferRequestReceived(FileTransferRequestEvent event)
    {
        forward(event);
    }

    @Override
    public void fileTransferCreated(FileTransferCreatedEvent event)
    {
        forward(event);
    }

    @Override
    public void statusChanged(FileTransferStatusChangeEvent event)
    {
        forward(event);
    }

    /**
     * Each progress callback produces its own notification, so a single transfer can produce many
     * DATA pushes.
     */
    @Override
    public void progressChanged(FileTransferProgressEvent event)
    {
        forward(event);
    }
}
