/*
 * Sends each job token to the exec address of the job entry registered under the token's job class
 * name. The token is marshalled to JSON and encrypted, placed as the one parameter of a parameter
 * map, and the map is marshalled to JSON and posted.
 */
package org.nornevio.service.job;

import com.google.inject.Inject;
import com.google.inject.Provider;

import org.nornevio.core.job.JobMeta;
import org.nornevio.core.job.token.JobToken;
import org.nornevio.core.job.token.JobTokenSet;
import org.nornevio.core.mime.MimeType;
import org.nornevio.core.service.OpParameterMap;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;
import org.nornevio.service.crypto.ContentCrypto;
import org.nornevio.service.exception.InvocationException;
import org.nornevio.service.store.JobMetaRegistry;
import org.nornevio.web.common.client.ServerResponse;
import org.nornevio.web.common.client.WebClient;

/**
 * The gateway's router: posts each token, marshalled to JSON and encrypted, to the execJob address
 * of the job service that registered the token's job class.
 */
public class TokenRouterImpl implements TokenRouter {

	@Inject
	private JobMetaRegistry jobMetaRegistry;

	@Inject
	private Marshaller marshaller;

	@Inject
	private Provider<WebClient> webClient;

	@Override
	public void routeJobToken(JobToken jobToken) {
		JobMeta jobMeta = jobMetaRegistry.getJobMeta(jobToken.getJobClassName());
		if (jobMeta == null) {
			throw new InvocationException("No job service registered for job class " + jobToken.getJobClassName());
		}
		OpParameterMap parameters = new OpParameterMap();
		// The map carries a single parameter, at index 0 and named token, whose value is the
		// encrypted JSON text of the whole token.
		parameters.addParameter(0, "token", new ContentCrypto().encrypt(marshaller.marshall(jobToken, DescriptorType.JSON)));
		ServerResponse response = webClient.get().post(jobMeta.getJobExecServiceAddress(),
				marshaller.marshall(parameters, DescriptorType.JSON), MimeType.JSON);
		// Only status 200 counts as executed. Any other status, such as 404 or 500, raises an
		// error naming the address and the code.
		if (response.getStatus() != 200) {
			throw new InvocationException("Job token not executed, url -> " + jobMeta.getJobExecServiceAddress()
					+ ", error code -> " + response.getStatus());
		}
	}

	@Override
	public void routeJobTokens(JobTokenSet jobTokenSet) {
		// Tokens are sent one at a time in the set's order. The first failure ends the loop, and
		// the tokens before it have already been sent.
		for (JobToken jobToken : jobTokenSet) {
			routeJobToken(jobToken);
		}
	}
}
