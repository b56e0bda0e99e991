// Stand-in for the communicator host program (not rebuilt here): its message history, in memory.
package net.java.dalvinix.communicator.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;

public class HostMessageHistory implements MessageHistoryService
{
    private final List<MessageEvent> mMessages = new CopyOnWriteArrayList<>();

    public void add(MessageEvent message)
    {
        mMessages.add(message);
    }

    @Override
    public List<MessageEvent> findLastForThread(String thread, int count)
    {
        List<MessageEvent> messages = mMessages.stream()
            .filter(m -> m.getPeerIdentifier().equals(thread)).collect(Collectors.toList());
        return messages.subList(Math.max(0, messages.size() - count), messages.size());
    }

    @Override
    public List<List<MessageEvent>> findLastForAllThreads(int count)
    {
        return mMessages.stream().map(MessageEvent::getPeerIdentifier).distinct()
            .map(thread -> findLastForThread(thread, count)).collect(Collectors.toList());
    }

    @Override
    public void updateReadStatusToReadForAllUnread(String thread)
    {
        mMessages.stream().filter(m -> m.getPeerIdentifier().equals(thread)).forEach(m -> m.setMessageRead(true));
    }

    @Override
    public List<String> getRoomParticipants(String roomIdentifier)
    {
        return findLastForThread(roomIdentifier, Integer.MAX_VALUE).stream().map(MessageEvent::getContactAddress)
            .distinct().collect(Collectors.toList());
    }
}
