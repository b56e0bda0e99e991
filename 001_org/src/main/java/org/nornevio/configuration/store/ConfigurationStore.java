/*
 * Keeps configuration strings in a Guava table keyed by service name (row) and class name
 * (column), each wrapped in a ConfigWrapper. Before storing or a class-only lookup, any Guice
 * enhancer suffix is cut from the class name, so a proxied class shares its base class's entry.
 * Entries stored with no service name go under the "default" row.
 */
package org.nornevio.configuration.store;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Map;
import java.util.Map.Entry;

import org.nornevio.configuration.generator.ConfigWrapper;
import org.nornevio.marshaller.DescriptorType;

public class ConfigurationStore {

	/**
	 * For example, "a.Foo$$EnhancerByGuice$$1" is cut at this marker to "a.Foo".
	 */
	private static final String ENHANCER_BY_GUICE = "$$EnhancerByGuice";
	private static final String DEFAULT = "default";

	private Table<String, String, ConfigWrapper> configTable = HashBasedTable.create();

	public ConfigurationStore() {

	}

	public void addConfiguration(String className, String configuration) {

		if (className.contains(ENHANCER_BY_GUICE)) {
			className = className.substring(0, className.indexOf(ENHANCER_BY_GUICE));
		}

		// A later call with the same class name replaces the earlier default entry.
		configTable.put(DEFAULT, className, new ConfigWrapper(configuration));
	}

	public void addConfiguration(String className, String configuration, DescriptorType descriptorType) {

		if (className.contains(ENHANCER_BY_GUICE)) {
			className = className.substring(0, className.indexOf(ENHANCER_BY_GUICE));
		}

		configTable.put(DEFAULT, className, new ConfigWrapper(configuration, descriptorType));
	}

	public void addConfiguration(String serviceName, String className, String configuration) {

		if (className.contains(ENHANCER_BY_GUICE)) {
			className = className.substring(0, className.indexOf(ENHANCER_BY_GUICE));
		}

		if (serviceName == null) {
			serviceName = DEFAULT;
		}

		configTable.put(serviceName, className, new ConfigWrapper(configuration));
	}

	public String getConfiguration(String className) {

		if (className.contains(ENHANCER_BY_GUICE)) {
			className = className.substring(0, className.indexOf(ENHANCER_BY_GUICE));
		}

		// The column view maps service name to wrapper; if the class is stored under several
		// services, which one is returned follows the table's unordered iteration.
		Map<String, ConfigWrapper> classConfigMap = configTable.column(className);

		for (Entry<String, ConfigWrapper> entry : classConfigMap.entrySet()) {
			if (entry.getValue() != null) {
				return entry.getValue().getConfig();
			}
		}
		
		return null;
	}

	public String getConfiguration(String serviceName, String className) {
		
		// Guava's row() gives an empty map, not null, for an unknown service, so the get check is
		// what decides.
		if(configTable.row(serviceName) != null 
				&& configTable.row(serviceName).get(className) != null) {
			
			return configTable.row(serviceName).get(className).getConfig();
		}

		return null;
	}
	
	public ConfigWrapper getConfigWrapper(String className) {

		if (className.contains(ENHANCER_BY_GUICE)) {
			className = className.substring(0, className.indexOf(ENHANCER_BY_GUICE));
		}

		Map<String, ConfigWrapper> classConfigMap = configTable.column(className);

		for (Entry<String, ConfigWrapper> entry : classConfigMap.entrySet()) {
			if (entry.getValue() != null) {
				return entry.getValue();
			}
		}
		
		return null;
	}
	
	public Map<String, ConfigWrapper> getAllServiceConfig(String serviceName){
		
		// The returned map is a live view of the row, so later puts show up in it.
		return configTable.row(serviceName);
	}
	
	public boolean isConfigurationPresent(String className) {
		
		return configTable.containsColumn(className);
	}

}
