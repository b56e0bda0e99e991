// Stand-in for the communicator host program (not rebuilt here): its service that fetches the class of service of the account.
package net.java.dalvinix.communicator.service.commportal;

public interface ClassOfServiceService
{
    /** Calls the callback with the class of service once it is known, and again whenever it changes. */
    void getClassOfService(CPCosGetterCallback callback);
}
