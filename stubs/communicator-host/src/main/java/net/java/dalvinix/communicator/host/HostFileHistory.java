// Stand-in for the communicator host program (not rebuilt here): its file transfer history, in memory.
package net.java.dalvinix.communicator.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.dalvinix.communicator.service.filehistory.FileHistoryService;
import net.java.dalvinix.communicator.service.filehistory.FileRecord;

public class HostFileHistory implements FileHistoryService
{
    private final Map<String, FileRecord> mRecords = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Adds the record, or replaces the one of its ID. */
    public void put(FileRecord record)
    {
        mRecords.put(record.getID(), record);
    }

    private List<FileRecord> records()
    {
        synchronized (mRecords)
        {
            return new ArrayList<>(mRecords.values());
        }
    }

    private static String jid(FileRecord record)
    {
        return record.getContact().getAddress();
    }

    @Override
    public FileRecord findByID(String id)
    {
        return mRecords.get(id);
    }

    @Override
    public void removeByID(String id)
    {
        mRecords.remove(id);
    }

    @Override
    public List<FileRecord> findLastForJid(String jid, int count)
    {
        List<FileRecord> records = records().stream().filter(r -> jid(r).equals(jid)).collect(Collectors.toList());
        return records.subList(Math.max(0, records.size() - count), records.size());
    }

    @Override
    public List<List<FileRecord>> findLastForAll(int count)
    {
        return records().stream().map(HostFileHistory::jid).distinct()
            .map(jid -> findLastForJid(jid, count)).collect(Collectors.toList());
    }

    @Override
    public void updateAttentionState(String jid, boolean attention)
    {
        records().stream().filter(r -> jid(r).equals(jid)).forEach(r -> put(new FileRecord(r.getContact(),
            r.isInbound(), r.getTimestamp(), r.getFile(), r.getStatus(), r.getID(), attention, r.getProgress(),
            r.getFileSize())));
    }
}
