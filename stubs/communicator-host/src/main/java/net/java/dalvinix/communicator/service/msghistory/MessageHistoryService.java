// Stand-in for the communicator host program (not rebuilt here): its history of messages, one thread a peer or room.
package net.java.dalvinix.communicator.service.msghistory;

import java.util.List;

import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;

public interface MessageHistoryService
{
    /** The last count messages of the thread (peer address, SMS number or room identifier), oldest first. */
    List<MessageEvent> findLastForThread(String thread, int count);
    /** The last count messages of each thread. */
    List<List<MessageEvent>> findLastForAllThreads(int count);
    void updateReadStatusToReadForAllUnread(String thread);
    /** The addresses of the members a room's history names. */
    List<String> getRoomParticipants(String roomIdentifier);
}
