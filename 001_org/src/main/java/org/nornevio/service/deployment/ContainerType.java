/*
 * Two container kinds, DOCKER and JETTY, exposed as a Constant enum.
 */
package org.nornevio.service.deployment;

import org.nornevio.core.constant.Constant;

public enum ContainerType implements Constant{
	
	DOCKER,
	JETTY
	
}
