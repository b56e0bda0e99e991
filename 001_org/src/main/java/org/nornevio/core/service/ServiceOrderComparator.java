package org.nornevio.core.service;

import java.util.Comparator;

import org.nornevio.core.service.meta.ServiceMeta;

/**
 * 
 *
 * Comparator for {@link ServiceMeta} which provides the ordering between the services of a container
 * based on which order they should be deployed. 
 */
public class ServiceOrderComparator implements Comparator<ServiceMeta> {

	/**
	 * Lower deployment order sorts first; a null order on either side throws.
	 */
	@Override
	public int compare(ServiceMeta o1, ServiceMeta o2) {
		return o1.getDeploymentOrder().compareTo(o2.getDeploymentOrder());
	}

}
