/*
 * Jetty client configuration marker that adds no members to ClientConfig.
 */
package org.nornevio.web.jetty.client;

import org.nornevio.web.common.client.ClientConfig;

public class JettyClientConfig implements ClientConfig {

}
