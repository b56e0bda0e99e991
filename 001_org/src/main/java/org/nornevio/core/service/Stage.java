package org.nornevio.core.service;

import org.nornevio.core.constant.Constant;

/**
 * 
 * Represents the various service stages in which an Appops service can be
 * */
@Deprecated
public enum Stage implements Constant {

	/**
	 * Single value left.
	 */
	DEVELOPMENT;

}
