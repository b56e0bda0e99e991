// Stand-in for the communicator host program (not rebuilt here): the callback of its class-of-service service.
package net.java.dalvinix.communicator.service.commportal;

public interface CPCosGetterCallback
{
    void onCosReceived(CPCos classOfService);
}
