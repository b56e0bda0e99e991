package org.nornevio.core.service;

import org.nornevio.core.constant.Constant;

/**
 * 
 * Represents the different state associated with an Appops service
 * */
public enum ServiceState implements Constant{
	
	/**
	 * Only two states; none describes a service between them.
	 */
	STOPPED, STARTED ;

}
