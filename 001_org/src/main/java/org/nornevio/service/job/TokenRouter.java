/*
 * Declares a service-store interface with two POST operations, one taking a single JobToken and
 * one taking a JobTokenSet, each mapped by its ServiceOp path and returning nothing.
 */
package org.nornevio.service.job;

import org.nornevio.core.job.token.JobToken;
import org.nornevio.core.job.token.JobTokenSet;
import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.annotation.ServiceOp;
import org.nornevio.slim.base.core.ServiceStore;

@ServiceStore
public interface TokenRouter {

	@ServiceOp(path = "routeJobToken", method = RequestMethod.POST)
	public void routeJobToken(JobToken jobToken);

	@ServiceOp(path = "routeJobTokens", method = RequestMethod.POST)
	public void routeJobTokens(JobTokenSet jobTokenSet);
}
