// Stand-in for the communicator host program (not rebuilt here): its Jabber protocol provider, with no server: its operation sets send at once, record
// in the histories and tell their listeners, as a signed-in account would.
package net.java.dalvinix.communicator.host;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.java.dalvinix.communicator.impl.protocol.jabber.ActiveFileTransferStore;
import net.java.dalvinix.communicator.service.database.schema.FileHistoryTable;
import net.java.dalvinix.communicator.service.filehistory.FileRecord;
import net.java.dalvinix.communicator.service.protocol.AbstractFileTransfer;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.FileTransfer;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetFileTransfer;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomCreatedListener;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferProgressEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageListener;
import net.java.dalvinix.communicator.service.protocol.event.OneToOneMessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;

public class HostJabberProvider implements ProtocolProviderService
{
    private final AccountID mAccountID;
    private final HostMessageHistory mMessageHistory;
    private final HostFileHistory mFileHistory;
    private final List<RegistrationStateChangeListener> mRegistrationListeners = new CopyOnWriteArrayList<>();
    private final Im mIm = new Im();
    private final Muc mMuc = new Muc();
    private final Ft mFt = new Ft();

    public HostJabberProvider(AccountID accountID, HostMessageHistory messageHistory, HostFileHistory fileHistory)
    {
        mAccountID = accountID;
        mMessageHistory = messageHistory;
        mFileHistory = fileHistory;
    }

    @Override
    public String getProtocolName()
    {
        return "Jabber";
    }

    @Override
    public AccountID getAccountID()
    {
        return mAccountID;
    }

    @Override
    public <T> T getOperationSet(Class<T> type)
    {
        for (Object operationSet : new Object[] {mIm, mMuc, mFt})
        {
            if (type.isInstance(operationSet))
            {
                return type.cast(operationSet);
            }
        }
        return null;
    }

    @Override
    public void addRegistrationStateChangeListener(RegistrationStateChangeListener listener)
    {
        mRegistrationListeners.add(listener);
    }

    @Override
    public void removeRegistrationStateChangeListener(RegistrationStateChangeListener listener)
    {
        mRegistrationListeners.remove(listener);
    }

    /** Joins a new room with the members (the own account among them), and tells the listeners. */
    public HostChatRoom createRoom(String identifier, String subject, String... memberAddresses)
    {
        HostChatRoom room = new HostChatRoom(identifier, subject, memberAddresses);
        mMuc.mRooms.put(identifier, room);
        mMuc.mCreatedListeners.forEach(l -> l.chatRoomCreated(room));
        mMuc.mPresenceListeners.forEach(l -> l.localUserPresenceChanged(new LocalUserChatRoomPresenceChangeEvent(room)));
        return room;
    }

    private static String newUID()
    {
        return UUID.randomUUID().toString();
    }

    private class Im implements OperationSetBasicInstantMessaging
    {
        private final List<MessageListener> mListeners = new CopyOnWriteArrayList<>();

        @Override
        public void addMessageListener(MessageListener listener)
        {
            mListeners.add(listener);
        }

        @Override
        public void removeMessageListener(MessageListener listener)
        {
            mListeners.remove(listener);
        }

        @Override
        public ImMessage createMessage(String content)
        {
            return new ImMessage(content);
        }

        @Override
        public void sendInstantMessage(String smsNumber, ImMessage message)
        {
            send(smsNumber, message, MessageEvent.SMS_MESSAGE);
        }

        @Override
        public void sendInstantMessage(Contact to, ImMessage message)
        {
            send(to.getAddress(), message, MessageEvent.CHAT_MESSAGE);
        }

        private void send(String to, ImMessage message, int eventType)
        {
            OneToOneMessageEvent event = new OneToOneMessageEvent(newUID(), to, mAccountID.getAccountAddress(),
                message.getContent(), new Date(), eventType, true, false);
            mMessageHistory.add(event);
            mListeners.forEach(l -> l.messageDelivered(event));
        }
    }

    private class Muc implements OperationSetMultiUserChat
    {
        private final Map<String, HostChatRoom> mRooms = new ConcurrentHashMap<>();
        private final List<LocalUserChatRoomPresenceListener> mPresenceListeners = new CopyOnWriteArrayList<>();
        private final List<ChatRoomCreatedListener> mCreatedListeners = new CopyOnWriteArrayList<>();

        @Override
        public void addPresenceListener(LocalUserChatRoomPresenceListener listener)
        {
            mPresenceListeners.add(listener);
        }

        @Override
        public void removePresenceListener(LocalUserChatRoomPresenceListener listener)
        {
            mPresenceListeners.remove(listener);
        }

        @Override
        public void addChatRoomCreatedListener(ChatRoomCreatedListener listener)
        {
            mCreatedListeners.add(listener);
        }

        @Override
        public List<ChatRoom> getCurrentlyJoinedChatRooms()
        {
            return mRooms.values().stream().filter(ChatRoom::isJoined).collect(Collectors.toList());
        }

        @Override
        public ChatRoom findRoom(String roomName)
        {
            return mRooms.get(roomName);
        }
    }

    /** A joined group chat room. */
    public class HostChatRoom implements ChatRoom
    {
        private final String mIdentifier;
        private final String mSubject;
        private final List<ChatRoomMember> mMembers = new CopyOnWriteArrayList<>();
        private final List<ChatRoomMessageListener> mListeners = new CopyOnWriteArrayList<>();
        private volatile boolean mMuted;

        private HostChatRoom(String identifier, String subject, String... memberAddresses)
        {
            mIdentifier = identifier;
            mSubject = subject;
            for (String address : memberAddresses)
            {
                mMembers.add(new ChatRoomMember(address));
            }
        }

        @Override
        public Object getIdentifier()
        {
            return mIdentifier;
        }

        @Override
        public String getSubject()
        {
            return mSubject;
        }

        @Override
        public List<ChatRoomMember> getMembers()
        {
            return mMembers;
        }

        @Override
        public boolean isJoined()
        {
            return true;
        }

        @Override
        public boolean isMuted()
        {
            return mMuted;
        }

        @Override
        public void toggleMute()
        {
            mMuted = !mMuted;
        }

        @Override
        public void sendMessage(ImMessage message, boolean isClosedChat)
        {
            ChatRoomMessageEvent event = new ChatRoomMessageEvent(this, newUID(), mIdentifier,
                mAccountID.getAccountAddress(), message.getContent(), new Date(), MessageEvent.CHAT_MESSAGE, true,
                false, mSubject, isClosedChat);
            mMessageHistory.add(event);
            mListeners.forEach(l -> l.messageDelivered(event));
        }

        @Override
        public void addMessageListener(ChatRoomMessageListener listener)
        {
            mListeners.add(listener);
        }

        @Override
        public void removeMessageListener(ChatRoomMessageListener listener)
        {
            mListeners.remove(listener);
        }
    }

    private class Ft implements OperationSetFileTransfer
    {
        private final List<FileTransferListener> mListeners = new CopyOnWriteArrayList<>();

        @Override
        public void addFileTransferListener(FileTransferListener listener)
        {
            mListeners.add(listener);
        }

        @Override
        public void removeFileTransferListener(FileTransferListener listener)
        {
            mListeners.remove(listener);
        }

        /** Sends the whole file at once: created, in progress, all bytes, completed. */
        @Override
        public FileTransfer sendFile(Contact to, String filePath, String transferId)
        {
            File file = new File(filePath);
            HostFileTransfer transfer = new HostFileTransfer(transferId != null ? transferId : newUID(),
                FileTransfer.OUT, to, file, file.length());
            mFileHistory.put(new FileRecord(to, false, new Date(), file, FileHistoryTable.STATUS.WAITING,
                transfer.getID(), false, 0, transfer.getFileSize()));
            mListeners.forEach(l -> l.fileTransferCreated(new FileTransferCreatedEvent(transfer, new Date())));
            run(transfer, FileTransferStatusChangeEvent.WAITING);
            return transfer;
        }

        /** Receives the offered file (recorded as PREPARING) at once. */
        @Override
        public void acceptFileTransfer(String transferId)
        {
            FileRecord record = mFileHistory.findByID(transferId);
            run(new HostFileTransfer(transferId, FileTransfer.IN, record.getContact(), record.getFile(),
                record.getFileSize()), FileTransferStatusChangeEvent.PREPARING);
        }

        @Override
        public void cancelFileTransfer(String transferId)
        {
            FileRecord record = mFileHistory.findByID(transferId);
            HostFileTransfer transfer = new HostFileTransfer(transferId, record.isInbound() ? FileTransfer.IN
                : FileTransfer.OUT, record.getContact(), record.getFile(), record.getFileSize());
            changeStatus(transfer, FileTransferStatusChangeEvent.WAITING, FileTransferStatusChangeEvent.CANCELED,
                FileHistoryTable.STATUS.CANCELED);
        }

        @Override
        public byte[] getThumbnail(String transferId)
        {
            return null;
        }

        @Override
        public byte[] createThumbnail(File file)
        {
            return null;
        }

        private void run(HostFileTransfer transfer, int fromStatus)
        {
            ActiveFileTransferStore.addFileTransfer(transfer.getID(), transfer);
            changeStatus(transfer, fromStatus, FileTransferStatusChangeEvent.IN_PROGRESS,
                FileHistoryTable.STATUS.ACTIVE);
            transfer.mTransferredBytes = transfer.getFileSize();
            mListeners.forEach(l -> l.progressChanged(new FileTransferProgressEvent(transfer,
                transfer.getFileSize())));
            changeStatus(transfer, FileTransferStatusChangeEvent.IN_PROGRESS, FileTransferStatusChangeEvent.COMPLETED,
                FileHistoryTable.STATUS.COMPLETED);
            ActiveFileTransferStore.removeFileTransfer(transfer.getID());
        }

        private void changeStatus(HostFileTransfer transfer, int oldStatus, int newStatus,
                                  FileHistoryTable.STATUS recordStatus)
        {
            FileRecord r = mFileHistory.findByID(transfer.getID());
            mFileHistory.put(new FileRecord(r.getContact(), r.isInbound(), r.getTimestamp(), r.getFile(),
                recordStatus, r.getID(), r.getAttention(), transfer.getTransferedBytes(), r.getFileSize()));
            mListeners.forEach(l -> l.statusChanged(new FileTransferStatusChangeEvent(transfer, oldStatus,
                newStatus)));
        }
    }

    private static class HostFileTransfer extends AbstractFileTransfer
    {
        private final String mID;
        private final int mDirection;
        private final Contact mContact;
        private final File mFile;
        private final long mFileSize;
        private volatile long mTransferredBytes;

        HostFileTransfer(String id, int direction, Contact contact, File file, long fileSize)
        {
            mID = id;
            mDirection = direction;
            mContact = contact;
            mFile = file;
            mFileSize = fileSize;
        }

        @Override
        public String getID()
        {
            return mID;
        }

        @Override
        public int getDirection()
        {
            return mDirection;
        }

        @Override
        public Contact getContact()
        {
            return mContact;
        }

        @Override
        public File getLocalFile()
        {
            return mFile;
        }

        @Override
        public long getFileSize()
        {
            return mFileSize;
        }

        @Override
        public long getTransferedBytes()
        {
            return mTransferredBytes;
        }
    }
}
