/*
 * A string-keyed map of arbitrary values that adds nothing to HashMap.
 */
package org.nornevio.core.deployment;

import java.util.HashMap;

@SuppressWarnings({"rawtypes"})
public class ConfigMap extends HashMap<String, Object> {

}
