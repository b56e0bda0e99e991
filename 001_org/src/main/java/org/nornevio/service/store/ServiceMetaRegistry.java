/*
 * Declares registration and lookup of service metadata arranged as services, their interfaces and
 * their operations; an operation can be found by path alone, by service and path, or by numeric
 * id. No ServiceStore or ServiceOp annotation is attached, so nothing here fixes an HTTP mapping.
 */
package org.nornevio.service.store;

import java.util.ArrayList;
import java.util.Collection;

import org.nornevio.core.service.Parameter;
import org.nornevio.core.service.meta.InterfaceMeta;
import org.nornevio.core.service.meta.ServiceMeta;
import org.nornevio.core.service.meta.ServiceOpMeta;

public interface ServiceMetaRegistry {

	ServiceMeta getServiceMeta(String serviceName);

	ServiceOpMeta getOpMeta(String path);

	ServiceOpMeta getOpMeta(String serviceName, String path);

	ServiceOpMeta getOpMeta(Long id);

	InterfaceMeta getInterfaceMeta(String serviceName, String interfaceName);

	/**
	 * Each add method addresses its level by the names of the levels above it: an interface by its
	 * service, an operation by its service and interface.
	 */
	void addServiceMeta(ServiceMeta serviceMeta);

	void addInterfaceMeta(String serviceName, InterfaceMeta interfaceMeta);

	void addOpMeta(String serviceName, String interfaceName, ServiceOpMeta opMeta);

	public Collection<ServiceMeta> readAllServices();

	public Collection<ServiceMeta> getServicesByPage(Integer from, Integer to);

	public Collection<InterfaceMeta> getServiceInterfaces(String serviceName);

	public Collection<ServiceOpMeta> getOperations(String serviceName, String interfaceName);
	
	public ArrayList<Parameter> getOperationParameters(String serviceName, String interfaceName, String friendly);

}
