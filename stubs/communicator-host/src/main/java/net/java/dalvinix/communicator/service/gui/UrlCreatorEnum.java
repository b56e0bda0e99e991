// Stand-in for the communicator host program (not rebuilt here): the web pages of the account portal that it opens in a browser.
package net.java.dalvinix.communicator.service.gui;

public enum UrlCreatorEnum
{
    SETTINGS, APPLICATIONS, GROUPS, CONFERENCE, CALL_MANAGER
}
