/*
 * Builds ServiceMeta descriptions by scanning the classpath. Interfaces carrying a given
 * annotation become InterfaceMeta entries, and their ServiceOp methods become ServiceOpMeta with
 * indexed parameters. SubscriberListener interfaces become EventSubscriber registrations on the
 * injected ServiceBus. The job variant also sets JOB mode, adds JobExecService, and records each
 * Job-annotated type in the injected JobMetaRegistry. All scans share one cached ClassPathAnalyser
 * keyed by reference package, so the no-argument lookups later in a generation reuse the analyser
 * that its first scan chose.
 */
package org.nornevio.service.generator;

import com.google.inject.Inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Set;

import org.nornevio.cache.event.EventSubscriber;
import org.nornevio.cache.event.Subscriber;
import org.nornevio.cache.slim.ServiceBus;
import org.nornevio.core.ClassPathAnalyser;
import org.nornevio.core.TypeScanner;
import org.nornevio.core.annotation.Job;
import org.nornevio.core.annotation.SubscriberListener;
import org.nornevio.core.job.JobMeta;
import org.nornevio.core.service.ExecutionMode;
import org.nornevio.core.service.ServiceRoute;
import org.nornevio.core.service.annotation.ServiceOp;
import org.nornevio.core.service.meta.InterfaceMeta;
import org.nornevio.core.service.meta.ServiceMeta;
import org.nornevio.core.service.meta.ServiceOpMeta;
import org.nornevio.service.job.JobExecService;
import org.nornevio.service.store.JobMetaRegistry;

public class ServiceMetaGenerator {

	private ClassPathAnalyser classPathAnalyser;

	private String analysedPackage;

	private JobMetaRegistry jobMetaRegistry;

	private ServiceBus serviceBus;

	public ServiceMeta generateServiceMeta(String serviceName, String routeContext, String serviceUrl, Class<? extends Annotation> serviceAnnotation) {
		// An empty reference package keeps whichever analyser is already cached, or creates one
		// for "" if none exists yet.
		return generateServiceMeta(serviceName, routeContext, serviceUrl, serviceAnnotation, "");
	}

	public ServiceMeta generateServiceMeta(String serviceName, String routeContext, String serviceUrl, Class<? extends Annotation> serviceAnnotation, String refPackage) {
		ServiceMeta serviceMeta = new ServiceMeta(serviceName);
		serviceMeta.setRoute(new ServiceRoute(routeContext, serviceUrl));

		// Services are added before subscribers, so the later no-argument analyser lookups reuse
		// the analyser that this scan selected.
		addServiceDetails(serviceAnnotation, serviceMeta, refPackage);

		addSubscriberDetails(serviceMeta, refPackage);
		return serviceMeta;
	}

	/**
	 * The parameter order differs from generateServiceMeta: refPackage comes before the annotation
	 * here.
	 */
	public ServiceMeta generateJesMeta(String serviceName, String routeContext, String serviceUrl,
			String refPackage, Class<? extends Annotation> serviceAnnotation) {
		ServiceMeta serviceMeta = new ServiceMeta(serviceName);
		serviceMeta.setExecutionMode(ExecutionMode.JOB);
		serviceMeta.setRoute(new ServiceRoute(routeContext, serviceUrl));

		// JobExecService is added first, so it precedes any scanned interface in the meta.
		addInterfaceMeta(JobExecService.class, serviceMeta);

		// Jobs go into JobMetaRegistry under serviceName as a side effect; they are not stored in
		// the returned meta.
		addJobDetails(serviceName, refPackage, serviceUrl);

		addServiceDetails(serviceAnnotation, serviceMeta, refPackage);

		addSubscriberDetails(serviceMeta, refPackage);

		return serviceMeta;
	}

	private void addJobDetails(String serviceName, String refPackage, String serviceUrl) {
		// Null is turned into "" because getClassPathAnalyser calls isEmpty on the package.
		refPackage = refPackage == null ? "" : refPackage;
		Set<Class<?>> jobClasses = getClassPathAnalyser(refPackage).getAnnotatedTypes(Job.class);
		for(Class<?> jobClass : jobClasses) {
			Job annotatedJob = jobClass.getAnnotation(Job.class);
			// Types for which getAnnotation returns null are skipped.
			if(annotatedJob != null) {
				JobMeta jobMeta = new JobMeta();
				jobMeta.setAffinity(annotatedJob.affinity());
				jobMeta.setQualifiedName(jobClass.getCanonicalName());
				// Trailing slashes are stripped before the suffix is appended. For example,
				// "host/svc//" with service "billing" gives "host/svc/Op/billing/jes/execJob".
				jobMeta.setJobExecServiceAddress(serviceUrl.replaceAll("/+$", "") + "/Op/" + serviceName + "/jes/execJob");
				getJobMetaRegistry().registerJobMeta(serviceName, jobMeta);
			}
		}

	}

	private void addServiceDetails(Class<? extends Annotation> serviceAnnotation, ServiceMeta serviceMeta,
			String refPackage) {
		refPackage = refPackage == null ? "" : refPackage;
		Set<Class<?>> serviceInterfaces = getClassPathAnalyser(refPackage).getAnnotatedTypes(serviceAnnotation);
		for(Class<?> serviceInterface : serviceInterfaces) {
			// Annotated classes are ignored; only interfaces produce InterfaceMeta.
			if(serviceInterface.isInterface())
				addInterfaceMeta(serviceInterface, serviceMeta);
		}
	}

	private void addSubscriberDetails(ServiceMeta serviceMeta, String refPackage) {
		refPackage = refPackage == null ? "" : refPackage;
		Set<Class<?>> listenerInterfaces = getClassPathAnalyser(refPackage).getAnnotatedTypes(SubscriberListener.class);
		for(Class<?> listenerInterface : listenerInterfaces) {
			if(listenerInterface.isInterface())
				registerSubscriberMeta(listenerInterface, serviceMeta);
		}
	}

	private void registerSubscriberMeta(Class<?> clazz, ServiceMeta serviceMeta) {
		// The no-argument lookup returns the analyser cached by the preceding package scan.
		for(Method method : getClassPathAnalyser().getAnnotatedMethods(clazz, ServiceOp.class)) 
			registerSubscriber(method, serviceMeta);
	}

	private void registerSubscriber(Method method, ServiceMeta serviceMeta) {

		ServiceOp annotation = method.getAnnotation(ServiceOp.class);

		EventSubscriber baseSubscriber = new EventSubscriber();
		baseSubscriber.setServiceUrl(serviceMeta.getRoute().getServiceUrl());
		baseSubscriber.setServiceName(serviceMeta.getName());
		// Only the first parameter is read, so a ServiceOp method on a listener with no parameters
		// throws ArrayIndexOutOfBoundsException.
		Parameter parameter = method.getParameters()[0];
		Subscriber subscriber = new Subscriber();
		subscriber.setMethodName(annotation.path());
		// Reflection yields real parameter names only when they were kept at compile time;
		// otherwise names such as "arg0" are recorded.
		subscriber.setParameterName(parameter.getName());
		subscriber.setParameterType(parameter.getType().getCanonicalName());
		baseSubscriber.setSubscriber(subscriber);

		// Every generation call registers the subscriber again; what happens to repeats is up to
		// ServiceBus.
		getServiceBus().register(baseSubscriber);

	}

	private void addInterfaceMeta(Class<?> clazz, ServiceMeta serviceMeta) {
		InterfaceMeta interfaceMeta = new InterfaceMeta();
		interfaceMeta.setName(clazz.getSimpleName());
		interfaceMeta.setQualifiedClassName(clazz.getCanonicalName());
		// The parent copy is taken before this interface is added to serviceMeta.
		interfaceMeta.setParent(serviceMeta.lightweightCopy());
		serviceMeta.addInterface(interfaceMeta);
		for(Method method : getClassPathAnalyser().getAnnotatedMethods(clazz, ServiceOp.class)) 
			addOperation(method, interfaceMeta);
	}

	private void addOperation(Method method, InterfaceMeta interfaceMeta) {

		ServiceOp annotation = method.getAnnotation(ServiceOp.class);

		ServiceOpMeta serviceOpMeta = new ServiceOpMeta();
		serviceOpMeta.setFriendly(annotation.friendly());
		serviceOpMeta.setMethod(annotation.method());
		serviceOpMeta.setPath(annotation.path());

		serviceOpMeta.setName(method.getName());
		serviceOpMeta.setResultTypeName(method.getReturnType().getCanonicalName());
		serviceOpMeta.setParent(interfaceMeta.lightweightCopy());

		addParameters(method.getParameters(), serviceOpMeta);

		interfaceMeta.addOperation(serviceOpMeta);
	}

	private void addParameters(Parameter[] parameters, ServiceOpMeta serviceOpMeta) {
		// The index i records declaration position, so parameter order survives even when the
		// names are synthetic.
		for(int i = 0; i < parameters.length; i++) {
			Parameter parameter = parameters[i];
			org.nornevio.core.service.Parameter param = 
					new org.nornevio.core.service.Parameter(i, parameter.getName());
			param.setTypeName(parameter.getType().getCanonicalName());
			serviceOpMeta.addParameter(param);
		}
	}

	public ClassPathAnalyser getClassPathAnalyser() {
		// This reuses the current analyser whatever package it was built for, and only creates one
		// for "" when none is cached.
		return getClassPathAnalyser("");
	}

	/**
	 * One analyser, scanning the default packages and the reference package, is created lazily and
	 * shared by the scans; a call with another non-empty reference package creates a new one.
	 */
	public ClassPathAnalyser getClassPathAnalyser(String refPackage) {
		// Trace: with nothing cached, "" creates an analyser and sets analysedPackage to "". A
		// later "a.b" differs, so a new one is built. A following "" keeps the "a.b" analyser. A
		// null refPackage would throw here, which is why callers normalise it first.
		if(classPathAnalyser == null || !refPackage.isEmpty() && !refPackage.equals(analysedPackage)) {
			analysedPackage = refPackage;
			classPathAnalyser = new ClassPathAnalyser(null, refPackage);
			classPathAnalyser.setTypeScanner(new TypeScanner());
		}
		return classPathAnalyser;
	}

	/**
	 * The setter leaves analysedPackage unchanged, so a later call with a non-empty package that
	 * differs from it replaces the injected analyser.
	 */
	public void setClassPathAnalyser(ClassPathAnalyser classPathAnalyser) {
		this.classPathAnalyser = classPathAnalyser;
	}

	public JobMetaRegistry getJobMetaRegistry() {
		return jobMetaRegistry;
	}

	@Inject
	public void setJobMetaRegistry(JobMetaRegistry jobMetaRegistry) {
		this.jobMetaRegistry = jobMetaRegistry;
	}

	public ServiceBus getServiceBus() {
		return serviceBus;
	}

	@Inject
	public void setServiceBus(ServiceBus serviceBus) {
		this.serviceBus = serviceBus;
	}

}
