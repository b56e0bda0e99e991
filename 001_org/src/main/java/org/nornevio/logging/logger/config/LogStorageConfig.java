package org.nornevio.logging.logger.config;

/**
 * Where the log store keeps records: the file (its extension picks the format), its size limit
 * such as "10MB" (none means the store's own default), and the date ("Jan 05,2024") on or
 * before which records are pruned once the file is full.
 */
public class LogStorageConfig {

	private String filepath = "logs/log-store.json";

	private String maxFileSize;

	private String ttl;

	public String getFilepath() {
		return filepath;
	}

	public String getMaxFileSize() {
		return maxFileSize;
	}

	public String getTtl() {
		return ttl;
	}
}
