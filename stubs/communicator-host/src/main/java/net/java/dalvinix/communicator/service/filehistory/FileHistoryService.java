// Stand-in for the communicator host program (not rebuilt here): its history of file transfers.
package net.java.dalvinix.communicator.service.filehistory;

import java.util.List;

public interface FileHistoryService
{
    FileRecord findByID(String id);
    void removeByID(String id);
    /** The last count records with the peer, oldest first. */
    List<FileRecord> findLastForJid(String jid, int count);
    /** The last count records of each peer. */
    List<List<FileRecord>> findLastForAll(int count);
    void updateAttentionState(String jid, boolean attention);
}
