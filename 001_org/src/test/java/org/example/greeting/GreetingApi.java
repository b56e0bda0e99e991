package org.example.greeting;

import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.annotation.ServiceOp;

@Greeting
public interface GreetingApi {

	@ServiceOp(path = "hello/{name}", method = RequestMethod.GET)
	String hello(String name);

	@ServiceOp(path = "sum", method = RequestMethod.POST)
	Integer sum(Integer a, Integer b);
}
