/*
 * Configuration for one service: its URL, webapp folder, image, execution mode, name, module and
 * container settings, context path and app config file. The no-arg constructor sets the defaults,
 * and the other constructors build on them. port() and contextPath() are not stored; they are
 * derived by parsing the service URL again on each call.
 */
package org.nornevio.core.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.nornevio.configuration.ContainerConfig;
import org.nornevio.configuration.ModuleConfig;
import org.nornevio.core.exception.CoreException;

@Deprecated
public class ServiceConfig {

	private String serviceUrl;

	private File webappDirectory;

	@JsonIgnoreProperties
	private String image="";

	private Class<?> annotationClass;

	private ExecutionMode executionMode;

	private String serviceName ="";

	private ModuleConfig moduleConfig;

	private ContainerConfig containerConfig;

	private String contextPath = "";

	private String appConfigPath;

	/**
	 * The other constructors chain here, so every instance starts with these defaults before any
	 * name or image is applied.
	 */
	public ServiceConfig() {
		setWebappDirectory(new File("app/webapp"));
		setServiceUrl("http://localhost:8080/");
		setExecutionMode(ExecutionMode.SERVICE);
		setAppConfigPath("app-config.json");
	}


	public ServiceConfig(String serviceName) {
		this();
		setServiceName(serviceName);
	}

	/**
	 * The image and the name are set after this() runs, so they overwrite the defaults.
	 */
	public ServiceConfig(String name, String image) {
		this();
		setImage(image);
		setServiceName(name);
	}

	/**
	 * Returns the path part of the parsed URL, for example "/" for the default URL. It differs
	 * from getContextPath, which reads the stored field instead.
	 */
	public String contextPath() {
		return qualifiedUrl().getPath();
	}

	public int port() {
		int port = qualifiedUrl().getPort();
		return port <= 0? 80 : port;

	}

	protected URL qualifiedUrl() {
		URL url;
		try {
			url = new URL(getServiceUrl());
		} catch (MalformedURLException e) {
			// Wraps the MalformedURLException in CoreException, and since the method declares no
			// throws clause, callers of port and contextPath are not forced to catch it.
			throw new CoreException(e);
		}
		return url;
	}


	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public File getWebappDirectory() {
		return webappDirectory;
	}

	public void setWebappDirectory(File webappDirectory) {
		this.webappDirectory = webappDirectory;
	}



	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Class<?> getAnnotationClass() {
		return annotationClass;
	}

	public void setAnnotationClass(Class<?> annotationClass) {
		this.annotationClass = annotationClass;
	}

	public ExecutionMode getExecutionMode() {
		return executionMode;
	}

	public void setExecutionMode(ExecutionMode executionMode) {
		this.executionMode = executionMode;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public ModuleConfig getModuleConfig() {
		return moduleConfig;
	}

	public void setModuleConfig(ModuleConfig moduleConfig) {
		this.moduleConfig = moduleConfig;
	}

	public ContainerConfig getContainerConfig() {
		return containerConfig;
	}

	public void setContainerConfig(ContainerConfig containerConfig) {
		this.containerConfig = containerConfig;
	}

	public String getContextPath() {
		// Falls back to the service name when the field is null or empty. The field starts empty,
		// so new ServiceConfig("orders") returns "orders" until a context path is set.
		return contextPath != null && !contextPath.isEmpty() ? contextPath : serviceName;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}


	public String getAppConfigPath() {
		return appConfigPath;
	}


	public void setAppConfigPath(String appConfigPath) {
		this.appConfigPath = appConfigPath;
	}
}
