// Stand-in for the communicator host program (not rebuilt here): the service of its user interface.
package net.java.dalvinix.communicator.service.gui;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;

public interface UIService
{
    ConfigurationContainer getConfigurationContainer();
    void showCallParkWindow();
    void showBrowserService(UrlCreatorEnum page);
    void showChatHistory(MetaContact contact);
    void showChatHistory(String address);
    void showGroupChatHistory(ChatRoom room);
    void showUpdateGroupChatSubjectWindow(ChatRoom room);
    void showAddChatParticipantsDialog(ChatRoom room);
    void bringToFront();
    void showNewGroupChatWindow();
    void showRemoveDialog(MetaContact contact, ChatRoomMember member);
    void showLeaveDialog(ChatRoom room);
}
