// Stand-in for the communicator host program (not rebuilt here): its phone number formatting.
package net.java.dalvinix.communicator.service.phonenumberutils;

public interface PhoneNumberUtilsService
{
    String formatNumberToLocalOrE164(String number);
}
