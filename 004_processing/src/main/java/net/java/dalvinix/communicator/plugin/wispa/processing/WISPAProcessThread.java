package net.java.dalvinix.communicator.plugin.wispa.processing;

/**
 * A piece of work of a namespace handler, run on the handlers' action thread.
 */
public class WISPAProcessThread implements Runnable
{
    private final Runnable mWork;

    public WISPAProcessThread(Runnable work)
    {
        mWork = work;
    }

    @Override
    public void run()
    {
        mWork.run();
    }
}
