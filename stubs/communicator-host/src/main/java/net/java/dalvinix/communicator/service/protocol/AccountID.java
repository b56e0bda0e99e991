// Stand-in for the communicator host program (not rebuilt here): an account of a protocol provider.
package net.java.dalvinix.communicator.service.protocol;

public class AccountID
{
    private final String mAccountUniqueID;
    private final String mAccountAddress;
    private volatile boolean mEnabled;

    public AccountID(String accountUniqueID, String accountAddress, boolean enabled)
    {
        mAccountUniqueID = accountUniqueID;
        mAccountAddress = accountAddress;
        mEnabled = enabled;
    }

    public String getAccountUniqueID()
    {
        return mAccountUniqueID;
    }

    public String getAccountAddress()
    {
        return mAccountAddress;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }
}
