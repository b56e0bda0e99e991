package org.example.greeting;

public class GreetingImpl implements GreetingApi {

	@Override
	public String hello(String name) {
		return "Hello " + name;
	}

	@Override
	public Integer sum(Integer a, Integer b) {
		return a + b;
	}
}
