/*
 * Exposes a list of request parameter values through a getter and a setter that replaces the list.
 */
package org.nornevio.service.store;

import java.util.List;

public interface RequestParameterStore {

	List<Object> getParameters();

	void setParameters(List<Object> parameters);

}
