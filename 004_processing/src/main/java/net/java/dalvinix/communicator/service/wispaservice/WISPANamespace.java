package net.java.dalvinix.communicator.service.wispaservice;

/**
 * The namespaces of the WISPA API. Each is a socket.io namespace: "/" and the name in lower case, e.g. "/settings".
 */
public enum WISPANamespace
{
    SETTINGS,
    MESSAGING
}
