package org.nornevio.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the methods of a type that carry a given annotation.
 */
public class TypeScanner {

	/**
	 * Looks at the public methods of the type, inherited ones included, so an interface also
	 * yields the annotated methods of the interfaces it extends.
	 */
	public List<Method> getAnnotatedMethods(Class<?> clazz, Class<? extends Annotation> annotation) {
		List<Method> methods = new ArrayList<>();
		for (Method method : clazz.getMethods()) {
			if (method.isAnnotationPresent(annotation)) {
				methods.add(method);
			}
		}
		return methods;
	}
}
