/*
 * Decrypts a job token string, reads it as a JSON JobToken, loads the named job class and takes
 * its instance from the injector. It then finds the single method marked JobEntry and matches the
 * token's named parameters to that method's parameter names. Values whose type does not fit are
 * converted by enum lookup or a JSON round trip. The instance, arguments and token are then
 * submitted to the job pool. Any failure along the way is logged at SEVERE and rethrown as
 * JobExecutionException.
 */
package org.nornevio.service.job;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.nornevio.core.ClassPathAnalyser;
import org.nornevio.core.annotation.JobEntry;
import org.nornevio.core.job.token.JobToken;
import org.nornevio.logging.impl.LogManager;
import org.nornevio.logging.logger.Logger;
import org.nornevio.logging.meta.Level;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;
import org.nornevio.service.crypto.ContentCrypto;
import org.nornevio.service.exception.InvocationException;
import org.nornevio.service.job.pool.JobPool;

/**
 * This implementation decrypts the token passed and submits the job it
 * describes to the job pool.
 *
 */
public class JobExecServiceImpl implements JobExecService {

	@Inject
	private Injector injector;

	private JobPool pool;

	private Logger logger;

	/**
	 * Leaves the logger unset; only the LogManager constructor assigns it, and executeJob logs
	 * through it.
	 */
	protected JobExecServiceImpl() {
	}

	@Inject
	protected JobExecServiceImpl(LogManager logManager) {
		this.logger = logManager.getRootLogger();
	}

	@Override
	public void executeJob(String token) {
		try {
			// decrypt
			JobToken jobToken = decryptToken(token);
			// A token that unmarshalls to null is skipped without error and nothing is submitted.
			if (jobToken != null) {
				// find the job
				Class<?> jobClazz = Class.forName(jobToken.getJobClassName());
				Object jobClassObject = injector.getInstance(jobClazz);
				Method method = getMethod(jobClazz);

				List<Object> params = getParameters(method, jobToken.getParameters());

				this.logger.withLevel(Level.FINE).withMessage("Token submitted for execution :" + jobToken.getGuid()).log();
				getPool().submitJob(jobClassObject, params.toArray(), jobToken);

			}
		} catch (Exception e) {
			this.logger.withLevel(Level.SEVERE)
					.withMessage("Exception occured in " + getClass().getCanonicalName() + "::"
							+ "executeJob() ")
					.withMeta("Exception", e).log();
			// Wraps every failure, including ClassNotFoundException, InvocationException from
			// getMethod and decryption or unmarshalling errors.
			throw new JobExecutionException(e);
		}
	}

	/**
	 * Exactly one JobEntry method is required; none or several throw InvocationException, which
	 * executeJob then wraps.
	 */
	private Method getMethod(Class<?> jobClazz) {
		List<Method> methods = injector.getInstance(ClassPathAnalyser.class).getAnnotatedMethods(jobClazz,
				JobEntry.class);
		if (methods.isEmpty()) {
			throw new InvocationException("Method must have " + JobEntry.class.getName() + " annotation for execution.");
		}
		if (methods.size() > 1) {
			throw new InvocationException(
					"Found more than one method with " + JobEntry.class.getName() + " annotation.");
		}
		return methods.get(0);
	}

	/**
	 * Gets the parameters.
	 *
	 * @param method
	 *            the method
	 * @param userParameters
	 *            the user parameters
	 * @return the parameters
	 */
	private List<Object> getParameters(Method method, Map<String, Serializable> userParameters) {
		List<Object> paramsToReturn = new ArrayList<Object>();
		java.lang.reflect.Parameter[] methodParameters = method.getParameters();
		for (java.lang.reflect.Parameter methodParam : methodParameters) {
			// Name matching needs real parameter names in the class file; without them reflection
			// reports arg0, arg1 and so on, and no token parameter will match.
			String name = methodParam.getName();
			Object value = userParameters.get(name);
			if (value != null) {
				// convert the value to the parameter type, unmarshalling it if needed
				value = convertToType(methodParam.getType(), value);
				paramsToReturn.add(value);
			} else {
				// A missing or null value still adds an entry, so the array keeps one element per
				// declared parameter in declaration order.
				paramsToReturn.add(null);
			}
		}
		return paramsToReturn;
	}

	private Object convertToType(Class<?> typeClazz, Object value) {
		// A value already of the parameter type passes through unchanged; otherwise, for example,
		// a Map holding bean fields is written to JSON and read back as the bean class.
		if (!typeClazz.isAssignableFrom(value.getClass())) {
			Marshaller marshaller = injector.getInstance(Marshaller.class);
			String stringVal;
			if (value instanceof String) {
				stringVal = (String) value;
				if (typeClazz.isEnum()) {
					// An unknown constant name throws IllegalArgumentException, which executeJob
					// catches and wraps.
					value = Enum.valueOf((Class<Enum>) typeClazz, stringVal);
					stringVal = null;
				}
			} else {
				stringVal = marshaller.marshall(value, DescriptorType.JSON);
			}
			if (stringVal != null) {
				value = marshaller.unmarshall(stringVal, (Class) typeClazz, DescriptorType.JSON);
			}
		}
		return value;
	}

	/**
	 * Decrypt token.
	 *
	 * @param token
	 *            the token
	 * @return the job token
	 */
	private JobToken decryptToken(String token) {
		// The decrypted text must be the JSON form of a JobToken, since it is unmarshalled
		// straight into that class.
		String tokenJson = new ContentCrypto().decrypt(token);
		return injector.getInstance(Marshaller.class).unmarshall(tokenJson, JobToken.class, DescriptorType.JSON);
	}

	/**
	 * Gets the pool.
	 *
	 * @return the pool
	 */
	public JobPool getPool() {
		return pool;
	}

	/**
	 * Inject the job pool.
	 *
	 * @param pool
	 *            the new pool
	 */
	@Inject
	public void setPool(JobPool pool) {
		// Set by Guice through this setter after construction; getPool returns null until then.
		this.pool = pool;
	}
}
