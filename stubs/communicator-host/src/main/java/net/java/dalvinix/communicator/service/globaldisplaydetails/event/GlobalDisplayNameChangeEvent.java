// Stand-in for the communicator host program (not rebuilt here): a change of the user's display name.
package net.java.dalvinix.communicator.service.globaldisplaydetails.event;

public class GlobalDisplayNameChangeEvent
{
}
