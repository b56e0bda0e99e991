package org.nornevio.cache.event;

/**
 * The listener operation of a subscriber: its path and the name and type of the event parameter.
 */
public class Subscriber {

	private String methodName;

	private String parameterName;

	private String parameterType;

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getParameterType() {
		return parameterType;
	}

	public void setParameterType(String parameterType) {
		this.parameterType = parameterType;
	}
}
