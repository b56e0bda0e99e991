package org.nornevio.core.service;

import org.nornevio.core.constant.Constant;

/**
 * 
 * Enum to represent the various HTTP request methods associated with an incoming service request.
 * */
public enum RequestMethod implements Constant {
	
	/**
	 * HEAD is the default method of ServiceOp.
	 */
	GET,
	POST,
	HEAD;
	
}
