/*
 * Collects named fields of any type in a hash map, so field names come back in no fixed order.
 */
package org.nornevio.web.common.client;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MultiPartData {

    private Map<String, Object> fieldValueMap;

    public MultiPartData() {
        fieldValueMap = new HashMap<String, Object>();
    }

    public void addField(String fieldKey, Object fieldValue) {
        // A repeated key replaces the earlier value, and null keys and values are accepted.
        fieldValueMap.put(fieldKey, fieldValue);
    }

    public Collection<String> fieldNames() {
        return fieldValueMap.keySet();
    }

    public Object getField(String fieldName) {
        return fieldValueMap.get(fieldName);
    }
}
