// Stand-in for the communicator host program (not rebuilt here): its registry of services, which stands where its bundle context stands; one a process.
package net.java.dalvinix.communicator.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceRegistry
{
    /** Told of each service that is registered or unregistered. */
    public interface ServiceListener
    {
        void serviceChanged(Class<?> type, Object service, boolean registered);
    }

    private static final ServiceRegistry sInstance = new ServiceRegistry();

    private final Map<Class<?>, List<Object>> mServices = new HashMap<>();
    private final List<ServiceListener> mListeners = new CopyOnWriteArrayList<>();

    public static ServiceRegistry getInstance()
    {
        return sInstance;
    }

    public <T> void registerService(Class<T> type, T service)
    {
        synchronized (this)
        {
            mServices.computeIfAbsent(type, k -> new ArrayList<>()).add(service);
        }
        mListeners.forEach(l -> l.serviceChanged(type, service, true));
    }

    /** The services registered under the type, oldest first. */
    public synchronized <T> List<T> getServices(Class<T> type)
    {
        List<T> services = new ArrayList<>();
        mServices.getOrDefault(type, List.of()).forEach(s -> services.add(type.cast(s)));
        return services;
    }

    /** The first service registered under the type, or null. */
    public <T> T getService(Class<T> type)
    {
        List<T> services = getServices(type);
        return services.isEmpty() ? null : services.get(0);
    }

    public void addServiceListener(ServiceListener listener)
    {
        mListeners.add(listener);
    }

    public void removeServiceListener(ServiceListener listener)
    {
        mListeners.remove(listener);
    }
}
