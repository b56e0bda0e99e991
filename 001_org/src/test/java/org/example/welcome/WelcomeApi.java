/*
 * The Welcome service's only API: welcome answers GET on welcome/ followed by one segment.
 */
package org.example.welcome;

import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.annotation.ServiceOp;

@Welcome
public interface WelcomeApi {

	@ServiceOp(path = "welcome/{name}", method = RequestMethod.GET)
	String welcome(String name);
}
