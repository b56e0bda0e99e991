/*
 * Keeps every service's metadata in memory and looks up services, interfaces and operations;
 * operations are found by request path, by name or by numeric id. Services sit in a map in
 * registration order. Each operation added, whether with its service or later on its own, takes
 * the next value of a shared counter as its id. Methods that read or change the map synchronize on
 * the instance, and the private helpers that read it are called only from those methods.
 */
package org.nornevio.service.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.nornevio.core.service.Parameter;
import org.nornevio.core.service.ServiceRoute;
import org.nornevio.core.service.meta.InterfaceMeta;
import org.nornevio.core.service.meta.ServiceMeta;
import org.nornevio.core.service.meta.ServiceOpMeta;
import org.nornevio.service.exception.InvocationException;
import org.nornevio.slim.base.api.ServiceMetaManager;

/**
 * The gateway's in-memory store of service metadata; it serves the ServiceMetaManager operations
 * that other services call through their proxies. Each registered operation gets an id.
 */
public class ServiceMetaRegistryImpl implements ServiceMetaRegistry, ServiceMetaManager {

	/**
	 * A LinkedHashMap keeps registration order, which the path search and the page queries follow.
	 * Registering a name again replaces the value but keeps the name's first position.
	 */
	private final Map<String, ServiceMeta> services = new LinkedHashMap<>();

	/**
	 * Ids start at 1, because the counter begins at 0 and is incremented before each use. Since it
	 * only increases, no id is handed out twice.
	 */
	private final AtomicLong opIds = new AtomicLong();

	@Override
	public void registerServiceMeta(ServiceMeta serviceMeta) {
		addServiceMeta(serviceMeta);
	}

	@Override
	public synchronized void addServiceMeta(ServiceMeta serviceMeta) {
		services.put(serviceMeta.getName(), serviceMeta);
		for (InterfaceMeta interfaceMeta : serviceMeta.getInterfaces()) {
			// Every operation of the service is renumbered, so registering the same service again
			// gives its operations fresh ids, and the old ids no longer match.
			interfaceMeta.getOperations().forEach(op -> op.setId(opIds.incrementAndGet()));
		}
	}

	@Override
	public synchronized ServiceMeta getServiceMeta(String serviceName) {
		return services.get(serviceName);
	}

	@Override
	public ServiceRoute getServiceRoute(String name) {
		ServiceMeta serviceMeta = getServiceMeta(name);
		return serviceMeta != null ? serviceMeta.getRoute() : null;
	}

	@Override
	public synchronized ServiceOpMeta getOpMeta(String path) {
		// Services are searched in registration order and the first match is returned. When two
		// services have an operation on the same path, the one registered earlier wins.
		for (String serviceName : services.keySet()) {
			ServiceOpMeta opMeta = findOpMeta(serviceName, path);
			if (opMeta != null) {
				return opMeta;
			}
		}
		throw new InvocationException("Operation not found, path -> " + path);
	}

	@Override
	public synchronized ServiceOpMeta getOpMeta(String serviceName, String path) {
		ServiceOpMeta opMeta = findOpMeta(serviceName, path);
		if (opMeta == null) {
			throw new InvocationException("Operation not found, service -> " + serviceName + ", path -> " + path);
		}
		return opMeta;
	}

	@Override
	public synchronized ServiceOpMeta getOpMeta(Long id) {
		// Unlike the path lookups, which throw, an unknown id gives null.
		return allOperations().stream().filter(op -> id.equals(op.getId())).findFirst().orElse(null);
	}

	/**
	 * An operation with a path matches a request path of as many segments whose literal segments are
	 * equal, a {placeholder} standing for any segment; one without a path matches its friendly name
	 * or its name.
	 */
	private ServiceOpMeta findOpMeta(String serviceName, String path) {
		for (InterfaceMeta interfaceMeta : getServiceInterfaces(serviceName)) {
			for (ServiceOpMeta op : interfaceMeta.getOperations()) {
				if (op.getPath() == null || op.getPath().isEmpty()) {
					if (path.equals(op.getFriendly()) || path.equals(op.getName())) {
						return op;
					}
				} else if (matches(op.getPath().split("/"), path.split("/"))) {
					return op;
				}
			}
		}
		return null;
	}

	private boolean matches(String[] template, String[] path) {
		// Example: the template hello/{name} matches hello/Ann but not hello or hello/Ann/x,
		// because the segment counts differ. A leading slash on only one side adds an empty first
		// segment and so breaks the match.
		if (template.length != path.length) {
			return false;
		}
		for (int i = 0; i < template.length; i++) {
			// A segment is a placeholder only if it both starts with { and ends with }. A
			// placeholder matches any segment; every other segment must be equal to its
			// counterpart.
			if (!(template[i].startsWith("{") && template[i].endsWith("}")) && !template[i].equals(path[i])) {
				return false;
			}
		}
		return true;
	}

	private Collection<ServiceOpMeta> allOperations() {
		Collection<ServiceOpMeta> operations = new ArrayList<>();
		services.values().forEach(service -> service.getInterfaces().forEach(i -> operations.addAll(i.getOperations())));
		return operations;
	}

	@Override
	public synchronized InterfaceMeta getInterfaceMeta(String serviceName, String interfaceName) {
		return getServiceInterfaces(serviceName).stream().filter(i -> interfaceName.equals(i.getName())).findFirst()
				.orElse(null);
	}

	@Override
	public synchronized void addInterfaceMeta(String serviceName, InterfaceMeta interfaceMeta) {
		services.get(serviceName).addInterface(interfaceMeta);
	}

	@Override
	public synchronized void addOpMeta(String serviceName, String interfaceName, ServiceOpMeta opMeta) {
		opMeta.setId(opIds.incrementAndGet());
		getInterfaceMeta(serviceName, interfaceName).addOperation(opMeta);
	}

	@Override
	public synchronized Collection<ServiceMeta> readAllServices() {
		return new ArrayList<>(services.values());
	}

	/**
	 * The services from index from (inclusive) to index to (exclusive), in registration order.
	 */
	@Override
	public synchronized Collection<ServiceMeta> getServicesByPage(Integer from, Integer to) {
		// Example: from 2 and to 5 skip two services and take three, those at indexes 2, 3 and 4.
		// A to that is not above from gives an empty list.
		return services.values().stream().skip(from).limit(Math.max(0, to - from)).collect(Collectors.toList());
	}

	/**
	 * The services whose name contains the given text.
	 */
	@Override
	public synchronized Collection<ServiceMeta> getFilteredServices(String serviceName) {
		// The match is case-sensitive, and an empty text matches every service.
		return services.values().stream().filter(s -> s.getName().contains(serviceName)).collect(Collectors.toList());
	}

	@Override
	public synchronized Collection<InterfaceMeta> getServiceInterfaces(String serviceName) {
		ServiceMeta serviceMeta = services.get(serviceName);
		// An unknown service gives a new empty list, so callers can loop over the result without a
		// null check.
		return serviceMeta != null ? serviceMeta.getInterfaces() : new ArrayList<>();
	}

	@Override
	public synchronized Collection<ServiceOpMeta> getOperations(String serviceName, String interfaceName) {
		InterfaceMeta interfaceMeta = getInterfaceMeta(serviceName, interfaceName);
		return interfaceMeta != null ? interfaceMeta.getOperations() : new ArrayList<>();
	}

	/**
	 * The parameters of the interface's operation whose friendly name or name is given.
	 */
	@Override
	public synchronized ArrayList<Parameter> getOperationParameters(String serviceName, String interfaceName,
			String operation) {
		for (ServiceOpMeta op : getOperations(serviceName, interfaceName)) {
			// The first operation whose friendly name or name equals the text wins. An unknown
			// service, interface or operation gives an empty list.
			if (operation.equals(op.getFriendly()) || operation.equals(op.getName())) {
				return new ArrayList<>(op.getParameters().values());
			}
		}
		return new ArrayList<>();
	}
}
