package org.nornevio.core.deployment;

/**
 * Settings handed to a Jetty server when a webapp is deployed; the server reads none yet.
 */
public class JettyConfig {
}
