/*
 * Picks a ClientHandler on each injection by the runtime class of the current Client. ApiClient
 * and its subclasses get ApiClientHandler, and any other Client gets WebClientHandler. Both come
 * from the injector, so WebClientHandler receives its HttpSession, which needs a servlet request
 * in progress.
 */
package org.nornevio.service.client.handler;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

import org.nornevio.service.client.ApiClient;
import org.nornevio.service.client.Client;

public class ClientHandlerProvider implements Provider<ClientHandler> {

  @Inject
  private Provider<Client> clientProvider;
  
  @Inject
  private Injector injector;
  
  @Override
  public ClientHandler get() {
    return instantiateHandler();
  }

  private ClientHandler instantiateHandler() {

    if (clientProvider.get() instanceof ApiClient) 
      return injector.getInstance(ApiClientHandler.class);
    else
      return injector.getInstance(WebClientHandler.class);
  }

}
