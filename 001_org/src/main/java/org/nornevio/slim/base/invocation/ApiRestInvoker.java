/*
 * Performs the HTTP call that a ServiceOpMeta describes and converts the reply. invokeRest picks a
 * base URL and buildUrl adds the service name, the operation segment and, for GET, a query string.
 * WebClient then sends a GET, or a POST whose body is the parameters marshalled to JSON. A non-200
 * status or any failure comes out as InvocationException; otherwise the reply is returned as text
 * for String or Object results, or unmarshalled from JSON into the named type. Collaborators
 * arrive through injected setters, three of them as providers.
 */
package org.nornevio.slim.base.invocation;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.nornevio.core.constant.CoreGuiceConstant;
import org.nornevio.core.deployment.ServiceConfiguration;
import org.nornevio.core.mime.MimeType;
import org.nornevio.core.service.OpParameterMap;
import org.nornevio.core.service.Parameter;
import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.ServiceRoute;
import org.nornevio.core.service.meta.ServiceOpMeta;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;
import org.nornevio.slim.base.api.ServiceMetaManager;
import org.nornevio.slim.base.exception.InvocationException;
import org.nornevio.web.common.client.ServerResponse;
import org.nornevio.web.common.client.WebClient;

public class ApiRestInvoker {

	/**
	 * These three providers are queried on every getter call, so each invocation gets the
	 * deployment, web client and metadata store as currently provided.
	 */
	private Provider<ServiceConfiguration> currentDeployment;
	private Provider<WebClient> webClient;
	private Marshaller marshaller;
	/**
	 * When this is a ServiceStore proxy, a route lookup is itself an invokeRest call; the gateway
	 * shortcut in getBaseRestUrl keeps that call from looking up a route for itself.
	 */
	private Provider<ServiceMetaManager> serviceStore;

	public Object invokeRest(ServiceOpMeta opMeta) {

		try {
			String restUrl = getBaseRestUrl(opMeta);

			WebClient<?> webClient = getWebClient();
			ServerResponse serverResponse = null;
			// GET puts every parameter in the query string; POST leaves the query off and sends
			// all parameters as a JSON body.
			if (RequestMethod.GET.equals(opMeta.getMethod())) {
				restUrl = buildUrl(restUrl, opMeta, true);
				serverResponse = webClient.get(restUrl);
			} else if (RequestMethod.POST.equals(opMeta.getMethod())) {
				restUrl = buildUrl(restUrl, opMeta, false);
				String parameterJson = createParameterJson(opMeta.getParameters());
				serverResponse = webClient.post(restUrl, parameterJson, MimeType.JSON);
			} else {
				throw new InvocationException("No request method provided in operation meta, please provide - GET/POST");
			}
			// Only 200 counts as success, so 204 or any other status throws.
			if (serverResponse.getStatus() != 200) {
				throw new InvocationException(
						"Rest invocation failed, url -> " + restUrl + ", error code -> " + serverResponse.getStatus());
			}
			String responseText = serverResponse.getContentAsString();
			// An empty body yields "" for a String or Object return type, null for any other.
			if (responseText == null || responseText.isEmpty()) {
				return String.class.getCanonicalName().equals(opMeta.getResultTypeName())
						|| Object.class.getCanonicalName().equals(opMeta.getResultTypeName()) ? "" : null;
			}

			return convertResult(responseText, opMeta.getResultTypeName());
		} catch (Exception e) {
			// An InvocationException passes through unchanged; any other exception, for example
			// from the web client or the marshaller, becomes the cause of a new one.
			throw e instanceof InvocationException ? (InvocationException) e : new InvocationException(e);
		}
	}

	/**
	 * ServiceStore operations go to the gateway without a lookup. Otherwise a non-empty route URL
	 * wins, and a null route, a null URL or an empty URL all fall back to the gateway.
	 */
	private String getBaseRestUrl(ServiceOpMeta opMeta) {
		String deploymentUrl = getCurrentDeployment().getGatewayUrl();
		if (opMeta.serviceName().equals("ServiceStore")) {
			return getCurrentDeployment().getGatewayUrl();
		}
		ServiceRoute serviceRoute = getServiceStore().getServiceRoute(opMeta.serviceName());
		String serviceUrl = serviceRoute != null ? serviceRoute.getServiceUrl() : "";
		return serviceUrl != null && !serviceUrl.isEmpty() ? serviceUrl : deploymentUrl;
	}

	private String createParameterJson(OpParameterMap parameters) {
		// The map still holds parameters already used to fill path placeholders, so they appear in
		// the body as well.
		return marshaller.marshall(parameters, DescriptorType.JSON);
	}

	/**
	 * A String or Object result is returned raw, as the service sends a String, less the line break
	 * that ends it; other types are loaded by name and unmarshalled from JSON.
	 */
	private Object convertResult(String contentAsString, String resultTypename) {

		if (String.class.getCanonicalName().equals(resultTypename) || Object.class.getCanonicalName().equals(resultTypename)) {

			// \R\z removes a single line break at the very end: "ok\r\n" gives "ok" and "a\n\n"
			// gives "a\n".
			return contentAsString.replaceFirst("\\R\\z", "");
		} else {
			Class<?> resultType = null;
			try {
				resultType = Class.forName(resultTypename);
			} catch (Exception e) {
				throw new InvocationException("Error while converting rest call result", e);
			}

			return getMarshaller().unmarshall(contentAsString, resultType, DescriptorType.JSON);
		}

	}

	/**
	 * Builds base/service/segment and, for GET, a query: base gw, service orders, path list and
	 * parameter page 2 give gw/orders/list?page=2.
	 */
	public String buildUrl(String restUrl, ServiceOpMeta opMeta, boolean appendParameters) {

		// Adding the slash only when it is missing makes bases with and without a trailing slash
		// produce the same URL.
		if (!restUrl.endsWith("/")) {
			restUrl += "/";
		}
		if (opMeta.serviceName() == null || opMeta.serviceName().isEmpty()) {
			throw new InvocationException(
					"Parent service name is null, please provide it through service op meta instance passed.");
		}
		restUrl += opMeta.serviceName();
		Collection<Parameter> params = opMeta.getParameters().values();
		String friendly = opMeta.getFriendly();
		String name = opMeta.getName();
		String path = opMeta.getPath();
		// Path wins over friendly and name.
		if (path != null && !path.isEmpty()) {
			restUrl += "/" + evaluatePathParameters(path, opMeta);
		} else if (friendly != null && !friendly.isEmpty()) {
			restUrl += "/" + friendly;
		} else if (name != null && !name.isEmpty()) {
			restUrl += "/" + name;
		} else {
			throw new InvocationException("Both signature and friendly cannot be null for an operation =>"
					+ opMeta.getName() + ", Service => " + opMeta.serviceName());
		}
		if (appendParameters) {
			restUrl += addRequestParameters(params);
		}
		System.out.println("ApiRestInvoker url - > " + restUrl);
		return restUrl;
	}

	/**
	 * Replaces each segment written wholly as {name} with the encoded value of the parameter of
	 * that name. A path without a slash is returned unchanged, segments such as x{id} are not
	 * touched, and a placeholder with no matching parameter stays as written.
	 */
	private String evaluatePathParameters(String path, ServiceOpMeta opMeta) {

		UrlEncodeUtil parameterEncoder = new UrlEncodeUtil();
		if (path != null && path.contains("/")) {

			String[] pathElements = path.split("/");
			for (int i = 0; i < pathElements.length; i++) {

				String pathElement = pathElements[i];
				if (pathElement.startsWith("{") && pathElement.endsWith("}")) {

					// Since the segment starts with { and ends with }, parameterPart is the whole
					// segment and parameterName is the text inside, so {serviceName} gives
					// serviceName.
					String parameterPart = pathElement.substring(pathElement.indexOf("{"), pathElement.indexOf("}") + 1)
							.trim();
					String parameterName = parameterPart.substring(parameterPart.indexOf("{") + 1,
							parameterPart.indexOf("}"));

					Parameter parameter = opMeta.getParameter(parameterName);
					if (parameter != null) {

						// replace fills every occurrence of the placeholder in the path, and the
						// value's toString is what gets encoded.
						path = path.replace(parameterPart, parameterEncoder.encodePathParam(parameter.getValue().toString()));

					}
				}
			}
		}
		return path;
	}

	/**
	 * Builds "?a=1&b=2" from the parameters, values URL-encoded; an empty collection gives "".
	 */
	private String addRequestParameters(Collection<Parameter> params) {
		String parameterPart = "";
		if (!params.isEmpty()) {
			parameterPart += "?";
		}
		for (Parameter parameter : params) {
			// An & goes in only after an earlier pair, giving ?a=1&b=2; names are not encoded, and
			// a null value is sent as the text null.
			if (!parameterPart.endsWith("?") && !parameterPart.endsWith("&")) {
				parameterPart += "&";
			}
			parameterPart += parameter.getName() + "=" + URLEncoder.encode(String.valueOf(parameter.getValue()), StandardCharsets.UTF_8);
		}
		return parameterPart;
	}

	public ServiceConfiguration getCurrentDeployment() {
		return currentDeployment.get();
	}

	@Inject
	public void setCurrentDeployment(@Named(CoreGuiceConstant.CURRENT_DEPLOYMENT) Provider<ServiceConfiguration> currentDeployment) {
		this.currentDeployment = currentDeployment;
	}

	public WebClient getWebClient() {
		return webClient.get();
	}

	@Inject
	public void setWebClient(Provider<WebClient> webClient) {
		this.webClient = webClient;
	}

	public Marshaller getMarshaller() {
		return marshaller;
	}

	@Inject
	public void setMarshaller(Marshaller marshaller) {
		this.marshaller = marshaller;
	}

	public ServiceMetaManager getServiceStore() {
		return serviceStore.get();
	}

	@Inject
	public void setServiceStore(Provider<ServiceMetaManager> serviceStore) {
		this.serviceStore = serviceStore;
	}

}
