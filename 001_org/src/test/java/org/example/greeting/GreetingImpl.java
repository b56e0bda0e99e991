/*
 * Implements the Greeting API directly: a greeting text, the sum of two integers, and a file's
 * length.
 */
package org.example.greeting;

import java.io.File;

public class GreetingImpl implements GreetingApi {

	@Override
	public String hello(String name) {
		return "Hello " + name;
	}

	@Override
	public Integer sum(Integer a, Integer b) {
		return a + b;
	}

	@Override
	public Long size(File file) {
		return file.length();
	}
}
