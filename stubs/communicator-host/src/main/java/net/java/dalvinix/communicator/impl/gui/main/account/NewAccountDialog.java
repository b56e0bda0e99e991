// Stand-in for the communicator host program (not rebuilt here): its dialog that signs in a new chat account.
package net.java.dalvinix.communicator.impl.gui.main.account;

import net.java.dalvinix.communicator.util.Logger;

public class NewAccountDialog
{
    private static final Logger sLog = Logger.getLogger(NewAccountDialog.class);

    public static void showNewAccountDialog()
    {
        sLog.info("Show the new account dialog");
    }
}
