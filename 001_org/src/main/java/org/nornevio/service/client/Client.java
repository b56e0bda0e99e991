/*
 * Marker type whose runtime class decides which ClientHandler ClientHandlerProvider builds.
 */
package org.nornevio.service.client;

public interface Client {

}
