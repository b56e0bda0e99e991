/*
 * Operation metadata that also carries one long value, mappedTo, with a plain getter and setter.
 */
package org.nornevio.core.service.meta;

public class MappedOpMeta extends ServiceOpMeta {

    private long mappedTo;

    public long getMappedTo() {
	return mappedTo;
    }

    public void setMappedTo(long mappedTo) {
	this.mappedTo = mappedTo;
    }
}
