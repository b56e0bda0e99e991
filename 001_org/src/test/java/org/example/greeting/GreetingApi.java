/*
 * The Greeting service's API: hello answers GET on hello/ followed by one segment, while sum and
 * size answer POST.
 */
package org.example.greeting;

import java.io.File;

import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.annotation.ServiceOp;

@Greeting
public interface GreetingApi {

	@ServiceOp(path = "hello/{name}", method = RequestMethod.GET)
	String hello(String name);

	@ServiceOp(path = "sum", method = RequestMethod.POST)
	Integer sum(Integer a, Integer b);

	@ServiceOp(path = "size", method = RequestMethod.POST)
	Long size(File file);
}
