/*
 * Builds a welcome by appending ", welcome" to the Greeting service's reply, so "Bob" gives "Hello
 * Bob, welcome".
 */
package org.example.welcome;

import com.google.inject.Inject;

import org.example.greeting.GreetingApi;

/**
 * Greets through the Greeting service's proxy.
 */
public class WelcomeImpl implements WelcomeApi {

	@Inject
	private GreetingApi greeting;

	@Override
	public String welcome(String name) {
		return greeting.hello(name) + ", welcome";
	}
}
