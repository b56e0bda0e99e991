/*
 * Describes one job request: the job class, the target service, an affinity, Serializable
 * parameters and an optional schedule expression, plus input details held in a JobTokenInputInfo.
 * Every token gets a guid from GuidGenerator.get(12) when it is built. Setting a schedule
 * expression also switches the token type from PLAIN to SCHEDULE. The job key is simply the job
 * class name.
 */
package org.nornevio.core.job.token;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.nornevio.core.GuidGenerator;

public class JobToken {

	private Double jobAffinity;

	private String jobClassName;
	
	private String serviceName;

	private Map<String, Serializable> parameters = new HashMap<String, Serializable>();

	private String scheduleExpression;
	
	/**
	 * Starts as PLAIN; only setScheduleExpression or setTokenType change it.
	 */
	private TokenType tokenType = TokenType.PLAIN;
	
	private String guid;
	
	private JobTokenInputInfo jobTokenInputInfo;

	/**
	 * The guid is assigned here, so each token has one before any setter runs, and setGuid can
	 * overwrite it later.
	 */
	public JobToken() {
		setGuid(GuidGenerator.get(12));
	}

	public String getScheduleExpression() {
		return scheduleExpression;
	}

	/**
	 * Any value, even null, marks the token SCHEDULE, and only setTokenType turns it back to
	 * PLAIN.
	 */
	public void setScheduleExpression(String scheduleExpression) {
		this.scheduleExpression = scheduleExpression;
		setTokenType(TokenType.SCHEDULE);
	}

	public void addParameter(String name, Serializable param) {
		getParameters().put(name, param);
	}


	public Double getJobAffinity() {
		return jobAffinity;
	}

	public void setJobAffinity(Double jobAffinity) {
		this.jobAffinity = jobAffinity;
	}

	public String getJobClassName() {
		return jobClassName;
	}

	public void setJobClassName(String jobClassName) {
		this.jobClassName = jobClassName;
	}

	public Serializable getParameter(String parameterName) {
		return getParameters().get(parameterName);
	}

	public Map<String, Serializable> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Serializable> parameters) {
		this.parameters = parameters;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	/**
	 * Two tokens for the same class share a key even when their guids or parameters differ.
	 */
	public String getJobKey() {
		return getJobClassName();
	}

	public TokenType getTokenType() {
		return tokenType;
	}

	public void setTokenType(TokenType tokenType) {
		this.tokenType = tokenType;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public JobTokenInputInfo getJobTokenInputInfo() {
		return jobTokenInputInfo;
	}

	public void setJobTokenInputInfo(JobTokenInputInfo jobTokenInputInfo) {
		this.jobTokenInputInfo = jobTokenInputInfo;
	}

}
