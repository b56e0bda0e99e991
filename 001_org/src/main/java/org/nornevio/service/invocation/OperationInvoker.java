package org.nornevio.service.invocation;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.servlet.RequestParameters;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;
import org.nornevio.core.service.OpParameterMap;
import org.nornevio.core.service.Parameter;
import org.nornevio.core.service.meta.MappedOpMeta;
import org.nornevio.core.service.meta.ServiceOpMeta;
import org.nornevio.logging.impl.LogManager;
import org.nornevio.logging.logger.Logger;
import org.nornevio.logging.meta.Level;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;
import org.nornevio.service.exception.InvocationException;
import org.nornevio.service.lifecycle.CallStack;
import org.nornevio.service.store.RequestParameterStore;
import org.nornevio.slim.base.api.ServiceMetaManager;
import org.nornevio.slim.base.invocation.UrlEncodeUtil;

/**
 * The OperationInvoker class is responsible for executing the operation on appops server. An
 * appops server is not responsible for managing instances of the operations but
 * to invoke the operation through a common point. It looks up the operation
 * metadata, locates the method through {@link MethodLocator} and obtains the
 * service instance from the injector.
 * 
 *
 */
public class OperationInvoker {

	private Provider<CallStack> callStackProvider;

	private Provider<MethodLocator> methodLocator;

	private Provider<ServiceMetaManager> serviceMetaManager;

	/** The marshaller. */
	private Marshaller marshaller;

	private Provider<RequestParameterStore> paramStoreProvider;

	private final static String LOG_SERVICE_NAME = "LogViewer";

	private Logger rootLogger;

	@Inject
	private Injector injector;

	@Inject
	@RequestParameters
	private Provider<Map<String, String[]>> requestParametersProvider;

	@Inject
	public OperationInvoker(Provider<ServiceMetaManager> serviceMetaManager, LogManager logManager) {
		this.serviceMetaManager = serviceMetaManager;
		this.rootLogger = logManager.getRootLogger();
	}

	/**
	 * Executes the service operation whose path or signature is same as specified,
	 * taking its parameters from the request or path.
	 * InvocationException is thrown if the operation cannot be invoked.
	 * 
	 * @param service
	 *            name of the service where the operation resides.
	 * @param opPathOrSignature
	 *            operation path or signature.
	 * @return the generic type result object
	 */
	public Object invoke(String service, String opPathOrSignature) {
		return invoke(service, opPathOrSignature, null);
	}

	/**
	 * Executes the service operation whose path or signature is same as specified.
	 * Service method can have return type.
	 * InvocationException is thrown if the operation cannot be invoked.
	 * 
	 * @param serviceName
	 *            The service where operation resides.
	 * @param opPathOrSignature
	 *            operation path or signature.
	 * @param postData
	 *            data, This argument usually comes with HTTP POST request.
	 * @return the generic type result object
	 */
	public Object invoke(String serviceName, String opPathOrSignature, OpParameterMap postData) {
		// Looks up the requested operation, then follows any mapping chain to the operation
		// actually executed.
		ServiceOpMeta opMeta = getServiceStore().getOpMeta(serviceName, opPathOrSignature);
		ServiceOpMeta finalOperation = getMappedOperation(opMeta);
		printOpLog(Level.INFO, serviceName, finalOperation.getName(), "Starting operation execution.");
		String apiQualifiedName = finalOperation.getParent().getQualifiedClassName();
		List<Object> params = getParameters(postData, opPathOrSignature, finalOperation);
		// Stores the resolved arguments before the call so request-scoped code can read them while
		// the operation runs.
		paramStoreProvider.get().setParameters(params);
		Class<?> apiClass = null;
		try {
			apiClass = Class.forName(apiQualifiedName);
		} catch (ClassNotFoundException e) {
			printOpLog(Level.ERROR, serviceName, finalOperation.getName(), "Api/Operation  not found!!!");
			throw new InvocationException("Api  not found, name ->" + apiQualifiedName);
		}
		Method method = getMethodLocator().findMethod(apiClass, finalOperation);
		Object[] arguments = params.toArray();
		Object result = null;
		try {
			Object service = injector.getInstance(apiClass);
			// A varargs method's array is the last of the arguments, one for each declared parameter.
			result = method.invoke(service, arguments);
		} catch (Exception e) {
			// Reflection wraps the service's own exception, so the cause is rethrown; for other
			// failures the cause may be null.
			throw new InvocationException(e.getCause());
		}
		printOpLog(Level.INFO, serviceName, finalOperation.getName(), "Completed operation execution.");
		return result;
	}

	private void printOpLog(Level level, String service, String opName, String logMessage) {
		// Operations of the log viewer service are not logged, presumably so viewing logs does not
		// itself write log entries; the name match ignores case.
		if (LOG_SERVICE_NAME.toLowerCase().equals(service.toLowerCase())) {
			return;
		}

		String finalMessage = "Service operation log :  Service_Name -> " + service + ", Operation_Name -> " + opName;

		if (logMessage != null && !logMessage.isEmpty()) {
			finalMessage += ", Detailed message :- " + logMessage;
		}

		rootLogger.withLevel(level).withMessage(finalMessage).log();
	}

	private List<Object> getParameters(OpParameterMap postData, String opPathOrSignature, ServiceOpMeta finalOperation) {
		List<Object> params;
		// POST data takes precedence; only when it is null or empty are query string and path
		// parameters used.
		if (postData != null && !postData.isEmpty()) {
			params = fromPostData(postData, finalOperation);
		} else {
			params = fromRequestOrPathParameters(opPathOrSignature, finalOperation, getRequestParameters());
		}
		return params;
	}

	/**
	 * Gets the list of method parameters from POST body.
	 * 
	 * @param postData
	 *            the post data from POST.
	 * @param finalOperation
	 *            the operation whose parameters are needed to be filled.
	 * @return the from post data
	 */
	private List<Object> fromPostData(OpParameterMap postData, ServiceOpMeta finalOperation) {
		List<Object> paramsToReturn = new ArrayList<Object>();
		// Keys of the post data are parameter orders and are used to look up the declared
		// parameter of the same order.
		for (Integer order : postData.keySet()) {
			Object value;
			Parameter parameter = postData.get(order);
			value = parameter.getValue();
			parameter = finalOperation.getParameters().get(order);
			Class<?> typeClazz;
			try {
				// The source-style array name is rewritten to the binary one in the shared metadata;
				// ClassUtils loads either, and primitive names too.
				if (parameter.getTypeName().equals("java.lang.Byte[]")) {
					parameter.setTypeName("[Ljava.lang.Byte;");
				}
				typeClazz = ClassUtils.getClass(OperationInvoker.class.getClassLoader(), parameter.getTypeName());
			} catch (Exception e) {
				throw new InvocationException("Cannot find type for parameter -> " + parameter.getName()
						+ " type-name -> " + parameter.getTypeName());
			}
			// Values already of the declared type pass through unchanged; other values are
			// converted.
			if (value != null && !typeClazz.isAssignableFrom(value.getClass())) {
				String stringVal;
				if (value instanceof String) {
					stringVal = (String) value;
					// Strings for enum parameters are converted by constant name; clearing
					// stringVal skips the JSON step.
					if (typeClazz.isEnum()) {
						value = Enum.valueOf((Class<Enum>) typeClazz, stringVal);
						stringVal = null;
					}
				} else {
					// Non-string values are converted by a JSON round trip, marshalling to text
					// and unmarshalling as the declared type.
					stringVal = getMarshaller().marshall(value, DescriptorType.JSON);
				}
				if (stringVal != null) {
					value = getMarshaller().unmarshall(stringVal, (Class) typeClazz, DescriptorType.JSON);
				}
			}
			paramsToReturn.add(value);
		}
		return paramsToReturn;
	}

	/**
	 * Gets the method parameters from Query String in the request and Path Param.
	 * 
	 * @return the from request
	 * @throws InvocationException
	 */
	private List<Object> fromRequestOrPathParameters(String path, ServiceOpMeta finalOperation,
			Map<String, String[]> requestParameters) {
		Map<String, String> pathParams = extractPathParameters(path, finalOperation.getPath());
		List<Object> paramList = new ArrayList<Object>();
		for (Parameter parameter : finalOperation.getParameters().values()) {
			String parameterName = parameter.getName();
			String strVal = null;
			// A path parameter wins over a query parameter with the same name.
			if (pathParams.containsKey(parameterName)) {
				strVal = pathParams.get(parameterName);
			} else {
				String[] valArr = null;
				if (requestParameters.containsKey(parameterName)) {
					valArr = requestParameters.get(parameterName);
				}
				if (valArr != null && valArr.length > 0) {
					// Only the first value of a repeated query parameter is used.
					strVal = valArr[0];
				}
			}
			Object value;
			Class<?> typeClazz;
			try {
				typeClazz = ClassUtils.getClass(OperationInvoker.class.getClassLoader(), parameter.getTypeName());
			} catch (Exception e) {
				throw new InvocationException("Cannot find type for parameter -> " + parameter.getName()
						+ " type-name -> " + parameter.getTypeName());
			}
			// An absent value and the literal text "null" both produce a null argument.
			if (strVal == null || strVal.equals("null")) {
				paramList.add(null);
			} else {
				// String parameters take the raw text; other types are parsed as JSON, so "5"
				// becomes an int and "abc" fails to parse.
				if (String.class.isAssignableFrom(typeClazz)) {
					paramList.add(strVal);
					continue;
				}
				value = getMarshaller().unmarshall(strVal, (Class) typeClazz, DescriptorType.JSON);
				paramList.add(value);
			}
		}
		return paramList;
	}

	private Map<String, String> extractPathParameters(String path, String metaPath) {
		UrlEncodeUtil decoder = new UrlEncodeUtil();
		Map<String, String> pathParams = new HashMap<String, String>();
		// Segments are paired by index, e.g. meta "user/{id}" with path "user/42" gives id=42,
		// URL-decoded.
		if (metaPath != null && metaPath.contains("/") && path.contains("/")) {
			String[] metaElements = metaPath.split("/");
			String[] pathElements = path.split("/");
			for (int i = 0; i < metaElements.length; i++) {
				String metaElement = metaElements[i];
				if (metaElement.startsWith("{") && metaElement.endsWith("}")) {
					String parameterName = metaElement.substring(metaElement.indexOf("{") + 1, metaElement.indexOf("}"))
							.trim();
					// Assumes the request path has at least as many segments as the meta path;
					// shorter paths throw ArrayIndexOutOfBoundsException.
					String value = pathElements[i];
					pathParams.put(parameterName, decoder.decodePathParam(value));
				}
			}
		}
		return pathParams;
	}

	private ServiceOpMeta getMappedOperation(ServiceOpMeta op) {
		if (op instanceof MappedOpMeta) {
			// Mapped operations point to their target by numeric id.
			ServiceOpMeta mappedDestination = getServiceStore()
					.getOpMeta(Long.valueOf(((MappedOpMeta) op).getMappedTo()));
			if (mappedDestination.isDynamic()) {
				// Each dynamic target along the chain is recorded on the current call stack.
				getCallStack().addOperation(mappedDestination);
			}
			if (mappedDestination instanceof MappedOpMeta) {
				// Recurses until a non-mapped operation is reached; a mapping cycle never ends.
				return getMappedOperation(mappedDestination);
			} else {
				return mappedDestination;
			}
		}
		return op;
	}

	public CallStack getCallStack() {
		return callStackProvider.get();
	}

	@Inject
	public void setCallStackProvider(Provider<CallStack> callStackProvider) {
		this.callStackProvider = callStackProvider;
	}

	private Map<String, String[]> getRequestParameters() {
		return requestParametersProvider.get();
	}

	/**
	 * Gets the functionality to find methods.
	 * 
	 * @return the method locator
	 */
	public MethodLocator getMethodLocator() {
		return methodLocator.get();
	}

	/**
	 * Sets the method locator.
	 * 
	 * @param methodLocator
	 *            the new method locator functionality to find methods.
	 */
	@Inject
	public void setMethodLocator(Provider<MethodLocator> methodLocator) {
		this.methodLocator = methodLocator;
	}

	public void setRequestParametersProvider(Provider<Map<String, String[]>> requestParametersProvider) {
		this.requestParametersProvider = requestParametersProvider;
	}

	public ServiceMetaManager getServiceStore() {
		return serviceMetaManager.get();
	}

	/**
	 * Gets the marshaller.
	 * 
	 * @return the marshaller
	 */
	public Marshaller getMarshaller() {
		return marshaller;
	}

	/**
	 * Sets the marshaller.
	 * 
	 * @param marshaller
	 *            the marshaller to set
	 */
	@Inject
	public void setMarshaller(Marshaller marshaller) {
		this.marshaller = marshaller;
	}

	public Provider<RequestParameterStore> getParamStoreProvider() {
		return paramStoreProvider;
	}

	@Inject
	public void setParamStoreProvider(Provider<RequestParameterStore> paramStoreProvider) {
		this.paramStoreProvider = paramStoreProvider;
	}
	
	public void setInjector(Injector injector) {
		this.injector = injector;
	}

	public Provider<ServiceMetaManager> getServiceMetaManager() {
		return serviceMetaManager;
	}

	public void setServiceMetaManager(Provider<ServiceMetaManager> serviceMetaManager) {
		this.serviceMetaManager = serviceMetaManager;
	}

}
