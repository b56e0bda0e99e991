package org.nornevio.core.constant;

/**
 * A constant container for embedding constant interface in core components.
 *
 */
public interface CoreGuiceConstant extends Constant {

	/**
	 * The name a binding of the current deployment uses.
	 */
	String CURRENT_DEPLOYMENT = "CURRENT_DEPLOYMENT";
}
