// Stand-in for the communicator host program (not rebuilt here): the table of its file transfer history.
package net.java.dalvinix.communicator.service.database.schema;

public class FileHistoryTable
{
    public enum STATUS
    {
        WAITING, PREPARING, ACTIVE, COMPLETED, CANCELED, FAILED, REFUSED
    }
}
