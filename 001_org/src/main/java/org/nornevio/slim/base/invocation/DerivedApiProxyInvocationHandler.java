/*
 * Variant of ApiProxyInvocationHandler that takes the service name and the qualified interface
 * name from setters, not from the proxied method's declaring interface and its annotations.
 * createOpMeta otherwise builds the same ServiceOpMeta, and invoke hands it to the inherited
 * ApiRestInvoker. The invoker, the interface name and the service name must therefore all be set
 * before the first call.
 */
package org.nornevio.slim.base.invocation;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.nornevio.core.service.annotation.ServiceOp;
import org.nornevio.core.service.meta.InterfaceMeta;
import org.nornevio.core.service.meta.ServiceMeta;
import org.nornevio.core.service.meta.ServiceOpMeta;
import org.nornevio.slim.base.exception.InvocationException;

public class DerivedApiProxyInvocationHandler extends ApiProxyInvocationHandler {

	private String serviceName;
	private String interfaceName;
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

		ServiceOpMeta opMeta = createOpMeta(method, args);
		return getApiRestInvoker().invokeRest(opMeta);
	}

	@Override
	public ServiceOpMeta createOpMeta(Method method, Object[] args) {

		ServiceOpMeta opMeta = new ServiceOpMeta();
		opMeta.setName(method.getName());
		ServiceOp opAnnotation = method.getAnnotation(ServiceOp.class);
		if (opAnnotation == null) {
			throw new InvocationException("Cannot invoke operation, ServiceOp annotation is absent on method ->" + method.getName());
		}
		opMeta.setFriendly(opAnnotation.friendly());
		opMeta.setPath(opAnnotation.path());
		opMeta.setResultTypeName(method.getReturnType().getCanonicalName());
		opMeta.setMethod(opAnnotation.method());
		
		Parameter[] parameters = method.getParameters();
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				org.nornevio.core.service.Parameter parameter = new org.nornevio.core.service.Parameter(i,
						parameters[i].getName(), args[i]);
				parameter.setTypeName(method.getParameterTypes()[i].getCanonicalName());
				opMeta.addParameter(parameter);
			}
		}

		InterfaceMeta interfaceMeta = new InterfaceMeta();
		// The simple name is the text after the last dot, so a.b.OrdersApi gives OrdersApi, and a
		// name without dots is kept whole.
		String interfaceCanonicalName = interfaceName;
		interfaceMeta.setQualifiedClassName(interfaceCanonicalName);
		interfaceMeta.setName(interfaceCanonicalName.substring(interfaceCanonicalName.lastIndexOf('.') + 1));
		opMeta.setParent(interfaceMeta);
		interfaceMeta.addOperation(opMeta);

		// Because the name comes from the field, a ServiceStore marker on the interface does not
		// send the call to the gateway unless the field itself holds ServiceStore.
		String serviceName = this.serviceName;
		if (serviceName == null)
			throw new InvocationException(
					"Cannot invoke operation, unable to locate service name for method ->" + method.getName());

		ServiceMeta serviceMeta = new ServiceMeta(serviceName);
		interfaceMeta.setParent(serviceMeta);
		return opMeta;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

}
