/*
 * ClientHandler for API clients that returns each result exactly as given, without wrapping it.
 */
package org.nornevio.service.client.handler;

public class ApiClientHandler implements ClientHandler {

  @Override
  public Object constructResult(Object result) {
    return result;
  }

}
