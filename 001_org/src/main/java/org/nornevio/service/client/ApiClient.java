/*
 * Client type that ClientHandlerProvider maps to ApiClientHandler, which returns results
 * unchanged.
 */
package org.nornevio.service.client;

public class ApiClient extends BaseClient {

}
