/*
 * Maps a result object to the value handed back to the client, either unchanged or wrapped.
 */
package org.nornevio.service.client.handler;

public interface ClientHandler {
	
	public Object constructResult(Object result);

}
