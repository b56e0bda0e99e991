/*
 * Empty marker interface for client configuration types; it declares no members.
 */
package org.nornevio.web.common.client;

public interface ClientConfig {

}
