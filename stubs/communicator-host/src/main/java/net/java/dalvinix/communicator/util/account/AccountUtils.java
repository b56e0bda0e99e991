// Stand-in for the communicator host program (not rebuilt here): its helpers for accounts.
package net.java.dalvinix.communicator.util.account;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.ServiceRegistry;

public class AccountUtils
{
    /** The account of the chat (Jabber) provider, or null if there is none. */
    public static AccountID getImAccount()
    {
        return ServiceRegistry.getInstance().getServices(ProtocolProviderService.class).stream()
            .filter(p -> "Jabber".equals(p.getProtocolName()))
            .map(ProtocolProviderService::getAccountID)
            .findFirst().orElse(null);
    }

    public static void enableAccount(AccountID account)
    {
        account.setEnabled(true);
    }
}
