package org.nornevio.service.invocation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.nornevio.core.service.meta.ServiceOpMeta;
import org.nornevio.service.exception.InvocationException;

/**
 * Finds the method of an API class that an operation describes, by name and parameter types.
 */
public class MethodLocator {

	public Method findMethod(Class<?> apiClass, ServiceOpMeta operation) {
		List<String> typeNames = new ArrayList<>(operation.parameterTypes());
		for (Method method : apiClass.getMethods()) {
			if (method.getName().equals(operation.getName()) && hasTypes(method, typeNames)) {
				return method;
			}
		}
		throw new InvocationException("Method not found, api -> " + apiClass.getName() + ", operation -> "
				+ operation.getName() + typeNames);
	}

	/**
	 * A type name matches in its source form (java.lang.Byte[]) or its binary form ([Ljava.lang.Byte;).
	 */
	private boolean hasTypes(Method method, List<String> typeNames) {
		Class<?>[] types = method.getParameterTypes();
		if (types.length != typeNames.size()) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			String typeName = typeNames.get(i);
			if (!types[i].getName().equals(typeName) && !String.valueOf(types[i].getCanonicalName()).equals(typeName)) {
				return false;
			}
		}
		return true;
	}
}
