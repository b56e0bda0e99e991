package org.nornevio.core;

import com.google.inject.Inject;
import com.google.inject.Module;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.nornevio.core.annotation.ImplModule;
import org.nornevio.core.annotation.SlimModule;
import org.reflections.Reflections;
import org.reflections.scanners.FieldAnnotationsScanner;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.scanners.MethodParameterNamesScanner;
import org.reflections.scanners.MethodParameterScanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.scanners.TypeElementsScanner;
import org.reflections.util.FilterBuilder;

/**
 * Analyzes class path through {@code Reflections}, load all
 * {@code SlimModule} and {@code ImplModule} annotated classes in
 * memory which further can be use to create service instance.
 */
public class ClassPathAnalyser {

	private TypeScanner typeScanner;
	// list of default packages that are always included in scanning; the packages given
	// to the constructor are scanned as well
	private final List<String> defaultPackages = Arrays.asList("org.nornevio", "com.ainosoft");
	
	private Reflections reflections;

	/**
	 * With no loader and no packages, scanning falls back to the default package prefixes.
	 */
	public ClassPathAnalyser() {
		this(null);
	}

	public ClassPathAnalyser(final ClassLoader loader, String...packages) {
		// The class loader is passed in the same set as the scanners because Reflections accepts
		// mixed configuration parameters.
		Set<Object> scanners = new HashSet<>(Arrays.asList(new TypeAnnotationsScanner(), new FieldAnnotationsScanner(),
				new MethodParameterScanner(), new MethodParameterNamesScanner(),  new TypeElementsScanner(),
				new SubTypesScanner(), new MethodAnnotationsScanner()));
		if (loader != null) {
			scanners.add(loader);
		}
		reflections = createReflections(scanners, Arrays.asList(packages));
	}

	private Reflections createReflections(Set<Object> scanners, List<String> packages) {
		// The default prefixes and the given non-empty ones are scanned; only classes under an
		// included prefix are seen at all. The prefixes are also handed on, so that the class path
		// entries holding them are found on Java 9+, whose class loader is no URLClassLoader.
		packages = Stream.concat(defaultPackages.stream(), packages.stream()).filter(p -> !p.isEmpty()).collect(Collectors.toList());
		FilterBuilder filters = new FilterBuilder();
		for (String packagePrefix : packages) {
			filters.include(FilterBuilder.prefix(packagePrefix));
		}
		return new Reflections(scanners, filters, packages);
	}

	public Set<Class<?>> getAnnotatedTypes(final Class<? extends Annotation> annotation) {
		return reflections.getTypesAnnotatedWith(annotation);
	}

	/**
	 * Groups SlimModule classes by the canonical name of the service class given in the
	 * annotation, so several modules can serve one service.
	 */
	public Map<String, Set<Class<? extends Module>>> getSlimModuleAnnotatedTypeMap() {

		Set<Class<?>> configClasses = getAnnotatedTypes(SlimModule.class);

		Map<String, Set<Class<? extends Module>>> map = new HashMap<>();

		for (Class<?> annotatedClass : configClasses) {
			// This check skips types found only through inheritance of the annotation, since
			// getAnnotation reads the class itself.
			if (annotatedClass.getAnnotation(SlimModule.class) != null) {
				String serviceName = annotatedClass.getAnnotation(SlimModule.class).serviceName().getCanonicalName();

				if (map.get(serviceName) == null) {
					HashSet<Class<? extends Module>> modules = new HashSet<>();
					// The cast is unchecked; an annotated class that is not a Module only fails
					// later, when it is used as one.
					modules.add((Class<? extends Module>) annotatedClass);
					map.put(serviceName, modules);
				} else {
					map.get(serviceName).add((Class<? extends Module>) annotatedClass);
				}
			}
		}

		return map;
	}

	/**
	 * Works like the SlimModule map but reads ImplModule's service class.
	 */
	public Map<String, Set<Class<? extends Module>>> getImplModuleAnnotatedTypeMap() {

		Set<Class<?>> configClasses = getAnnotatedTypes(ImplModule.class);

		Map<String, Set<Class<? extends Module>>> map = new HashMap<>();

		for (Class<?> annotatedClass : configClasses) {
			if (annotatedClass.getAnnotation(ImplModule.class) != null) {
				String serviceName = annotatedClass.getAnnotation(ImplModule.class).serviceName().getCanonicalName();

				if (map.get(serviceName) == null) {
					HashSet<Class<? extends Module>> modules = new HashSet<>();
					modules.add((Class<? extends Module>) annotatedClass);
					map.put(serviceName, modules);
				} else {
					map.get(serviceName).add((Class<? extends Module>) annotatedClass);
				}
			}
		}

		return map;
	}

	/**
	 * Needs the injected TypeScanner; if setTypeScanner was never called, this throws a
	 * NullPointerException.
	 */
	public List<Method> getAnnotatedMethods(Class<?> clazz, Class<? extends Annotation> methodAnnotation) {

		return getTypeScanner().getAnnotatedMethods(clazz, methodAnnotation);
	}

	/**
	 * @return the typeScanner
	 */
	public TypeScanner getTypeScanner() {
		return typeScanner;
	}

	/**
	 * @param typeScanner
	 *            the typeScanner to set
	 */
	@Inject
	public void setTypeScanner(TypeScanner typeScanner) {
		this.typeScanner = typeScanner;
	}

	public <T> Collection<Class<? extends T>> subTypesOf(Class<T> superType) {
		return reflections.getSubTypesOf(superType);
	}
}
