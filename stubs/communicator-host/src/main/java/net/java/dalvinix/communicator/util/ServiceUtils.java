// Stand-in for the communicator host program (not rebuilt here): its helpers to get services.
package net.java.dalvinix.communicator.util;

import java.util.Arrays;

public class ServiceUtils
{
    /** Told once, when every service it waits for is registered. */
    public interface MultiServiceCallback
    {
        void onServicesRegistered();
    }

    public static <T> T getService(ServiceRegistry context, Class<T> type)
    {
        return context.getService(type);
    }

    /** Calls the callback once all the types have a service: at once if they have, else on the last registration. */
    public static void getServices(ServiceRegistry context, Class<?>[] types, MultiServiceCallback callback)
    {
        ServiceRegistry.ServiceListener listener = new ServiceRegistry.ServiceListener()
        {
            private boolean mCalled;

            @Override
            public void serviceChanged(Class<?> type, Object service, boolean registered)
            {
                synchronized (this)
                {
                    if (mCalled || !Arrays.stream(types).allMatch(t -> context.getService(t) != null))
                    {
                        return;
                    }
                    mCalled = true;
                }
                context.removeServiceListener(this);
                callback.onServicesRegistered();
            }
        };
        context.addServiceListener(listener);
        listener.serviceChanged(null, null, true);
    }
}
