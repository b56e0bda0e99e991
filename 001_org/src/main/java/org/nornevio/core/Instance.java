package org.nornevio.core;

import org.nornevio.core.annotation.Opinion;

/**
 * {@link Instance} acts a proxy between service and its client. Its provides
 * all the methods that are shared between all the services.
 */

@Opinion(name = "instance")
public class Instance {

	/**
	 * Has no state; the Opinion annotation carries its name.
	 */
	public Instance() {

	}

}
