// Stand-in for the communicator host program (not rebuilt here): its user interface, which records what it was asked to show.
package net.java.dalvinix.communicator.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.gui.UrlCreatorEnum;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;

public class HostUI implements UIService, ConfigurationContainer, SelectAvatarService
{
    private final List<String> mShown = new CopyOnWriteArrayList<>();

    /** What the UI was asked to show, oldest first, e.g. "showCallParkWindow" or "setSelected Calls". */
    public List<String> getShown()
    {
        return mShown;
    }

    private void show(String what, Object... about)
    {
        StringBuilder shown = new StringBuilder(what);
        for (Object thing : about)
        {
            shown.append(' ').append(thing instanceof ChatRoom ? ((ChatRoom) thing).getIdentifier()
                : thing instanceof MetaContact ? ((MetaContact) thing).getIMContact().getAddress()
                : thing instanceof ChatRoomMember ? ((ChatRoomMember) thing).getContactAddressAsString() : thing);
        }
        mShown.add(shown.toString());
    }

    @Override
    public ConfigurationContainer getConfigurationContainer()
    {
        return this;
    }

    @Override
    public void setSelected(String tabTitle)
    {
        show("setSelected", tabTitle);
    }

    @Override
    public void setVisible(boolean visible)
    {
        show("setVisible", visible);
    }

    @Override
    public void handleChooseAvatar()
    {
        show("handleChooseAvatar");
    }

    @Override
    public void showCallParkWindow()
    {
        show("showCallParkWindow");
    }

    @Override
    public void showBrowserService(UrlCreatorEnum page)
    {
        show("showBrowserService", page);
    }

    @Override
    public void showChatHistory(MetaContact contact)
    {
        show("showChatHistory", contact);
    }

    @Override
    public void showChatHistory(String address)
    {
        show("showChatHistory", address);
    }

    @Override
    public void showGroupChatHistory(ChatRoom room)
    {
        show("showGroupChatHistory", room);
    }

    @Override
    public void showUpdateGroupChatSubjectWindow(ChatRoom room)
    {
        show("showUpdateGroupChatSubjectWindow", room);
    }

    @Override
    public void showAddChatParticipantsDialog(ChatRoom room)
    {
        show("showAddChatParticipantsDialog", room);
    }

    @Override
    public void bringToFront()
    {
        show("bringToFront");
    }

    @Override
    public void showNewGroupChatWindow()
    {
        show("showNewGroupChatWindow");
    }

    @Override
    public void showRemoveDialog(MetaContact contact, ChatRoomMember member)
    {
        show("showRemoveDialog", contact, member);
    }

    @Override
    public void showLeaveDialog(ChatRoom room)
    {
        show("showLeaveDialog", room);
    }
}
