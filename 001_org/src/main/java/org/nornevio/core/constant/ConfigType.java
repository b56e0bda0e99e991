package org.nornevio.core.constant;

/**
 * SLIM : Denotes config for SLIM service<br>
 * IMPL : Denotes config for IMPL service 
 */
@SuppressWarnings("javadoc")
public enum ConfigType {
	
	/**
	 * Consumers compare the enum by constant identity, so renaming a constant changes its meaning.
	 */
	SLIM,

	IMPL;
	
}
