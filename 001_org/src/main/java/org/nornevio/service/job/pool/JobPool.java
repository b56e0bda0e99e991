/*
 * Runs job objects asynchronously on a fixed-size thread pool and announces each run on a service
 * bus. The pool is built when the injected config is set, with as many threads as its max pool
 * size, so submitJob needs setConfig to have run first. Each submitted task finds the job class's
 * single JobEntry-annotated method and fires a STARTED event. It then invokes that method
 * reflectively with the given parameters, fires a COMPLETED event carrying the return value, and
 * hands that value back through the Future.
 */
package org.nornevio.service.job.pool;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Provider;

import org.nornevio.cache.event.ServiceEvent;
import org.nornevio.cache.slim.ServiceBus;
import org.nornevio.core.ClassPathAnalyser;
import org.nornevio.core.annotation.Config;
import org.nornevio.core.annotation.JobEntry;
import org.nornevio.core.job.token.JobToken;
import org.nornevio.service.event.JobEvent;
import org.nornevio.service.exception.InvocationException;

public class JobPool {

    private ExecutorService execService;

    /**
     * Held as a provider so the bus is fetched with get() each time an event is fired, on the pool
     * thread running the job.
     */
    private Provider<ServiceBus> serviceBus;

    /**
     * Used only to obtain a ClassPathAnalyser when a job's entry method is looked up.
     */
    @Inject
    private Injector injector;

    @Inject
    public void setConfig(@Config JobPoolConfig config) {

        this.execService = initPool(config.getMaxPoolSize());

    }

    private ExecutorService initPool(int maxPoolSize) {

        return Executors.newFixedThreadPool(maxPoolSize);
    }

    /**
     * Submit submits a Job to jobPool.
     * @param job : the job to be executed.
     * @param parameters : Parameters required for job invocation.
     * @param jobToken : The unique token for the Job.
     * @return Future<R> : The future for the job result.
     */
    public <R> Future<R> submitJob(final Object job, final Object[] parameters, final JobToken jobToken) {

        Future<R> future = null;
        synchronized (this) {

            // Exceptions thrown inside call() do not reach this caller; Future.get() rethrows them
            // wrapped in ExecutionException. These include an InvocationException for a missing or
            // duplicate entry method and an exception from the invoked method. If the job throws,
            // no COMPLETED event is fired.
            future = getExecService().submit(new Callable<R>() {

                @Override
                public R call() throws Exception {

                    Method method = getJobEntryMethod(job.getClass());
                    fireJobStartedEvent(jobToken);
                    // The parameters must match the entry method's parameter count and types, or
                    // invoke throws IllegalArgumentException; an exception from the job itself
                    // arrives wrapped in InvocationTargetException.
                    Object returnValue = method.invoke(job, parameters);
                    fireJobCompletedEvent(returnValue, jobToken);
                    return (R) returnValue;
                }
            });
        }

        return future;
    }

    protected void fireJobStartedEvent(JobToken jobToken) {

        ServiceEvent serviceEvent = new ServiceEvent();
        serviceEvent.setEventType(JobEvent.class.getCanonicalName());
        serviceEvent.setEventStatus(JobEvent.STARTED);
        JobEvent jobEvent = new JobEvent();
        jobEvent.withToken(jobToken);
        // Only the JobEvent's event data goes onto the bus, tagged with the JobEvent class name
        // and the STARTED status.
        serviceEvent.setEventData(jobEvent.getEventData());
        getServiceBus().get().fireEvent(serviceEvent);


    }

    protected void fireJobCompletedEvent(Object returnValue, JobToken jobToken) {

        ServiceEvent serviceEvent = new ServiceEvent();
        serviceEvent.setEventType(JobEvent.class.getCanonicalName());
        serviceEvent.setEventStatus(JobEvent.COMPLETED);
        JobEvent jobEvent = new JobEvent();
        jobEvent.withToken(jobToken);
        jobEvent.withJobResult(returnValue);
        serviceEvent.setEventData(jobEvent.getEventData());
        getServiceBus().get().fireEvent(serviceEvent);

    }

    /**
     * Resolves the entry method anew on every run. Exactly one JobEntry method is accepted; zero,
     * or two or more, raise InvocationException.
     */
    private Method getJobEntryMethod(Class<?> jobClazz) {

        List<Method> methods = injector.getInstance(ClassPathAnalyser.class).getAnnotatedMethods(jobClazz, JobEntry.class);

        if(methods.isEmpty())
            throw new InvocationException("Method must have "+ JobEntry.class.getName() + " annotation for execution.");

        if(methods.size() > 1)
            throw new InvocationException("Found more than one method with "+ JobEntry.class.getName() + " annotation.");

        return methods.get(0);
    }

    public ExecutorService getExecService() {

        return execService;
    }

    public Provider<ServiceBus> getServiceBus() {

        return serviceBus;
    }

    @Inject
    public void setServiceBus(Provider<ServiceBus> serviceBus) {

        this.serviceBus = serviceBus;
    }
}
