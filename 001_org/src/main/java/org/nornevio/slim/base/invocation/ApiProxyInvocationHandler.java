/*
 * Turns each call on a proxied API interface into a ServiceOpMeta and hands it to ApiRestInvoker,
 * returning whatever that call produces. createOpMeta takes the HTTP method, path and friendly
 * name from ServiceOp and records each argument by position, with its reflected name and type. It
 * then places the operation under an InterfaceMeta for the declaring interface, and that under a
 * ServiceMeta named after the interface's first Service-marked annotation. The invoker arrives by
 * setter injection, so it must be set before the first call.
 */
package org.nornevio.slim.base.invocation;

import com.google.inject.Inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.nornevio.core.service.annotation.Service;
import org.nornevio.core.service.annotation.ServiceOp;
import org.nornevio.core.service.meta.InterfaceMeta;
import org.nornevio.core.service.meta.ServiceMeta;
import org.nornevio.core.service.meta.ServiceOpMeta;
import org.nornevio.core.service.signature.ServiceOpSignatureBuilder;
import org.nornevio.slim.base.exception.InvocationException;

public class ApiProxyInvocationHandler implements InvocationHandler {

	private ApiRestInvoker apiRestInvoker;
	private ServiceOpSignatureBuilder signatureBuilder;

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

		// equals, hashCode and toString on the proxy also arrive here, and because they carry no
		// ServiceOp they end in InvocationException.
		ServiceOpMeta opMeta = createOpMeta(method, args);
		return getApiRestInvoker().invokeRest(opMeta);
	}

	public ServiceOpMeta createOpMeta(Method method, Object[] args) {

		ServiceOpMeta opMeta = new ServiceOpMeta();
		opMeta.setName(method.getName());
		ServiceOp opAnnotation = method.getAnnotation(ServiceOp.class);
		if (opAnnotation == null) {
			throw new InvocationException("Cannot invoke operation, ServiceOp annotation is absent on method ->" + method.getName());
		}
		opMeta.setFriendly(opAnnotation.friendly());
		opMeta.setPath(opAnnotation.path());
		// The canonical name of the erased return type later decides whether the reply is returned
		// as text or unmarshalled: java.lang.String is returned as text, java.util.ArrayList is
		// unmarshalled.
		opMeta.setResultTypeName(method.getReturnType().getCanonicalName());
		opMeta.setMethod(opAnnotation.method());
		
		Parameter[] parameters = method.getParameters();
		// The proxy passes null args for a method with no arguments, which leaves the operation
		// without parameters.
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				// The reflected parameter name becomes the key that ApiRestInvoker matches against
				// {placeholders} and writes as the query name.
				org.nornevio.core.service.Parameter parameter = new org.nornevio.core.service.Parameter(i,
						parameters[i].getName(), args[i]);
				parameter.setTypeName(method.getParameterTypes()[i].getCanonicalName());
				opMeta.addParameter(parameter);
			}
		}

		InterfaceMeta interfaceMeta = new InterfaceMeta();
		interfaceMeta.setName(method.getDeclaringClass().getSimpleName());
		interfaceMeta.setQualifiedClassName(method.getDeclaringClass().getCanonicalName());
		opMeta.setParent(interfaceMeta);
		interfaceMeta.addOperation(opMeta);

		String serviceName = null;
		// Takes the simple name of the first annotation whose own type is marked Service, for
		// example ServiceStore.
		for (Annotation annotation : method.getDeclaringClass().getAnnotations()) {

			if (annotation.annotationType().isAnnotationPresent(Service.class)) {
				serviceName = annotation.annotationType().getSimpleName();
				break;
			}
		}
		if (serviceName == null)
			throw new InvocationException(
					"Cannot invoke operation, unable to locate service name for method ->" + method.getName());

		ServiceMeta serviceMeta = new ServiceMeta(serviceName);
		interfaceMeta.setParent(serviceMeta);
		return opMeta;
	}

	public ApiRestInvoker getApiRestInvoker() {
		return apiRestInvoker;
	}

	@Inject
	public void setApiRestInvoker(ApiRestInvoker apiRestInvoker) {
		this.apiRestInvoker = apiRestInvoker;
	}

	public ServiceOpSignatureBuilder getSignatureBuilder() {
		return signatureBuilder;
	}

	@Inject
	public void setSignatureBuilder(ServiceOpSignatureBuilder signatureBuilder) {
		this.signatureBuilder = signatureBuilder;
	}

}
