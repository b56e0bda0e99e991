package org.nornevio.service.store;

import java.util.List;

/**
 * Holds the arguments of the request being served; bound in request scope.
 */
public class RequestParameterStoreImpl implements RequestParameterStore {

	private List<Object> parameters;

	@Override
	public List<Object> getParameters() {
		return parameters;
	}

	@Override
	public void setParameters(List<Object> parameters) {
		this.parameters = parameters;
	}
}
