package org.nornevio.configuration;

/**
 * Module settings of a service; the service configuration carries one, and nothing reads it yet.
 */
public class ModuleConfig {
}
