/*
 * Names the input parameter that a job token takes. It stores both the parameter name and its
 * class name, and the class is kept as a string rather than a Class object.
 */
package org.nornevio.core.job.token;

public class JobTokenInputInfo {

	private String inputParameterClassName;

	private String inputParameterName;


	public String getInputParameterClassName() {
		return inputParameterClassName;
	}

	public void setInputParameterClassName(String inputParameterClassName) {
		this.inputParameterClassName = inputParameterClassName;
	}

	public String getInputParameterName() {
		return inputParameterName;
	}

	public void setInputParameterName(String inputParameterName) {
		this.inputParameterName = inputParameterName;
	}


}
