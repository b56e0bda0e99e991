/*
 * Declares the metadata API that ApiRestInvoker itself calls to find service routes. ServiceStore
 * is marked Service, so every call here resolves to the service name ServiceStore and goes
 * straight to the gateway. For GET operations each argument fills a matching {placeholder} and is
 * also sent as a query parameter.
 */
package org.nornevio.slim.base.api;

import java.util.ArrayList;
import java.util.Collection;

import org.nornevio.core.service.Parameter;
import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.ServiceRoute;
import org.nornevio.core.service.annotation.ServiceOp;
import org.nornevio.core.service.meta.InterfaceMeta;
import org.nornevio.core.service.meta.ServiceMeta;
import org.nornevio.core.service.meta.ServiceOpMeta;
import org.nornevio.slim.base.core.ServiceStore;

@ServiceStore
public interface ServiceMetaManager {

	@ServiceOp(path = "register-meta", method = RequestMethod.POST)
	public void registerServiceMeta(ServiceMeta serviceMeta);

	/**
	 * The {serviceName} placeholder must match the Java parameter name to be substituted; otherwise
	 * it stays literal in the URL.
	 */
	@ServiceOp(path = "service-meta/{serviceName}", method = RequestMethod.GET)
	public ServiceMeta getServiceMeta(String serviceName);

	/**
	 * For the argument orders the URL is the gateway, then ServiceStore/service-meta/, the encoded
	 * orders, and /route?name=orders; filling {name} needs reflection to report the parameter as
	 * name.
	 */
	@ServiceOp(path = "service-meta/{name}/route", method = RequestMethod.GET)
	public ServiceRoute getServiceRoute(String name);

	@ServiceOp(path = "op-meta-by-path/{path}", method = RequestMethod.GET)
	public ServiceOpMeta getOpMeta(String path);

	/**
	 * Placeholders {serviceName} and {path} are substituted only if they match the parameter names.
	 */
	@ServiceOp(path = "op-meta-by-path/{serviceName}/{path}", method = RequestMethod.GET)
	public ServiceOpMeta getOpMeta(String serviceName, String path);

	@ServiceOp(path = "op-meta-by-id/{id}", method = RequestMethod.GET)
	public ServiceOpMeta getOpMeta(Long id);
	
	@ServiceOp(path = "services/all", method = RequestMethod.GET)
	public Collection<ServiceMeta> readAllServices();
	
	/**
	 * from and to match no placeholder, so they travel only in the query string; a null bound is
	 * sent as the text null.
	 */
	@ServiceOp(path = "services/by-page", method = RequestMethod.GET)
	public Collection<ServiceMeta> getServicesByPage(Integer from, Integer to);

	@ServiceOp(path = "service/interfaces", method = RequestMethod.GET)
	public Collection<InterfaceMeta> getServiceInterfaces(String serviceName);

	@ServiceOp(path = "operations", method = RequestMethod.GET)
	public Collection<ServiceOpMeta> getOperations(String serviceName, String interfaceName);
	
	@ServiceOp(path = "getFilteredServices", method = RequestMethod.GET)
	public Collection<ServiceMeta> getFilteredServices(String serviceName);
	
	/**
	 * The result type handed to the converter is java.util.ArrayList, the erased return type, so
	 * the element type never reaches the marshaller.
	 */
	@ServiceOp(path = "getOperationParameters", method = RequestMethod.GET)
	public ArrayList<Parameter> getOperationParameters(String serviceName, String interfaceName, String operation);
}
