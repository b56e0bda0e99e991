package net.java.dalvinix.communicator.service.wispaservice;

/**
 * The actions of the WISPA API. Each is a socket.io event of the name in lower case, e.g. "data_list".
 */
public enum WISPAAction
{
    // Requests from the client
    GET,
    LIST,
    CREATE,
    UPDATE,
    DELETE,
    ACTION,

    // Pushes to the client
    DATA,
    DATA_LIST,
    DELETED,
    MOTION
}
