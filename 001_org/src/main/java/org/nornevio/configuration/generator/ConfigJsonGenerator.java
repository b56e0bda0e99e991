package org.nornevio.configuration.generator;

import com.google.inject.Inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.nornevio.configuration.exception.ConfigurationException;
import org.nornevio.core.annotation.Config;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;
import org.reflections.Reflections;
import org.reflections.scanners.FieldAnnotationsScanner;
import org.reflections.scanners.MethodParameterScanner;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;

/**
 * Builds a serialized map of default configuration instances for every type taken as a
 * Config-annotated parameter.
 */
public class ConfigJsonGenerator {

  private Marshaller marshaller;

  /**
   * This method will generate the configuration. For each configurations it will have a key value pair.
   * <ul>
   * <li><strong>Key</strong> - Canonical classname</li>
   * <li><strong>Value</strong> - Instance of configuration which are json compatible and can be marshalled and unmarshalled.</li>
   * </ul>
   * 
   *
   * @return - String, it will give the client a JSON formatted configurations.
   *
   * @throws ConfigurationException
   */
  public String generateConfiguration() {
    try {
      // A null descriptor type means JSON.
      return generateConfiguration(null);
    }catch (Exception e) {
      // Every failure is wrapped here, including a ConfigurationException already thrown by the
      // overload.
      throw new ConfigurationException(e);
    }
  }
  
  /**
   * This method will generate the configuration. For each configurations it will have a key value pair.
   * <ul>
   * <li><strong>Key</strong> - Canonical classname</li>
   * <li><strong>Value</strong> - Instance of configuration which are json compatible and can be marshalled and unmarshalled.</li>
   * </ul>
   * 
   * @param descriptorType - Type of serialized object , if passed null generates json format.
   *          
   * @return - String, the configurations serialized in the given descriptor type.
   *
   * @throws ConfigurationException
   */
  public String generateConfiguration(DescriptorType descriptorType) {
    if(null == descriptorType) {
      descriptorType = DescriptorType.JSON;
    }

    Map<String, Object> configMap = new HashMap<>();
    try {
      // Iterate over all the classes and create the configurations.
      for (Class<?> clazz : classesTobeConfigured()) {
        // Requires an accessible no-argument constructor. One failing class aborts the whole
        // generation. The key is null for classes without a canonical name, such as anonymous or
        // local classes.
        configMap.put(clazz.getCanonicalName(), clazz.newInstance());
      }
      // The marshaller must have been injected first; otherwise getMarshaller() returns null.
      return getMarshaller().marshall(configMap, descriptorType);
    }catch (Exception e) {
      throw new ConfigurationException(e);
    }
  }

  /**
   * 
   * This method will find all classes which are annotated with the annotation passed in the argument.
   * 
   * @param annotation - Annotation to look for on types.
   * 
   * @return - A set of classes which are annotated with the annotation given in the argument.
   */
  public Set<Class<?>> findAnnotatedClasses(Class<? extends Annotation> annotation) {
    // The empty prefix makes Reflections scan the whole classpath, which can be slow.
    Reflections reflections = new Reflections("", new Scanner[] {new TypeAnnotationsScanner(),new SubTypesScanner()});
    return reflections.getTypesAnnotatedWith(annotation);
  }

  /**
   * This method will find all classes in the entire source used as {@link Config} annotated parameters. The
   * {@link Config} annotations can be on parameters of any method or constructor.
   * 
   * @return - Set of Classes.
   */
  public Set<Class<?>> classesTobeConfigured() {
    // MethodParameterScanner is the scanner that supports the parameter-annotation queries below.
    Reflections reflections = new Reflections("", new Scanner[] {new FieldAnnotationsScanner(),new MethodParameterScanner()});
    Set<Class<?>> annotatedClasses = new HashSet<Class<?>>();

    // Find all annotated constructors
    findFromConstructors(reflections, annotatedClasses);

    // Find all annotated methods
    findFromMethods(reflections, annotatedClasses);
    // The set removes duplicates, so a type used by several constructors or methods is configured
    // once.
    return annotatedClasses;
  }

  /**
   * Find methods with a {@link Config} annotation on any of their parameters.
   * 
   * @param reflections - The reflections tool.
   * 
   * @param annotatedClasses - Set which needs to be populated with annotated classes.
   * 
   * @return - Returns a set of annotated classes.
   */
  private Set<Class<?>> findFromMethods(Reflections reflections, Set<Class<?>> annotatedClasses) {
    Set<Method> methods = reflections.getMethodsWithAnyParamAnnotated(Config.class);

    for (Method method : methods) {
      scanParameters(annotatedClasses, method.getParameters());
    }
    return annotatedClasses;
  }

  /**
   * Find constructors with a {@link Config} annotation on any of their parameters.
   * 
   * @param reflections - The reflections tool.
   * 
   * @param annotatedClasses - Set which needs to be populated with annotated classes.
   * 
   * @return - Returns a set of annotated classes.
   */
  private Set<Class<?>> findFromConstructors(Reflections reflections, Set<Class<?>> annotatedClasses) {
    Set<Constructor> annotatedConstructors = reflections.getConstructorsWithAnyParamAnnotated(Config.class);

    for (Constructor constructor : annotatedConstructors) {
      scanParameters(annotatedClasses, constructor.getParameters());
    }
    return annotatedClasses;
  }

  /**
   * This method will scan a method or constructor , and if there is any parameter annotated with {@link Config} type then it will
   * add it's type to the set.
   * 
   * @param annotatedClasses - Set of classes which are annotated.
   * 
   * @param parameters - Parameters that needs to be checked.
   * 
   * @return - Updated annotated class set , which has additional classes annotated which is a parameter in a method or a
   *         constructor.
   */
  private Set<Class<?>> scanParameters(Set<Class<?>> annotatedClasses, Parameter[] parameters) {
    for (Parameter parameter : parameters) {
      if (parameter.isAnnotationPresent(Config.class)) {
        // Only the declared parameter type is collected, with generic arguments erased.
        annotatedClasses.add(parameter.getType());
      }
    }
    return annotatedClasses;
  }

  public Marshaller getMarshaller() {
    return marshaller;
  }

  @Inject
  public void setMarshaller(Marshaller marshaller) {
    this.marshaller = marshaller;
  }

}
