/*
 * Holds the metadata of one service operation: its identity, path, request method, result type and
 * parameters, and a link to the InterfaceMeta it belongs to. Parameters live in two separate
 * collections. One is the OpParameterMap keyed by each parameter's order, which every lookup and
 * listing method reads. The other is a plain set filled only by addParameters. serviceMeta and
 * serviceName walk up through the parent interface, so they need a parent set first.
 */
package org.nornevio.core.service.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.nornevio.core.service.OpParameterMap;
import org.nornevio.core.service.Parameter;
import org.nornevio.core.service.RequestMethod;

public class ServiceOpMeta {

    private Long id;

    private String name;

    private String friendly;

    private String path;

    private OpParameterMap parameters = new OpParameterMap();

    private Set<Parameter> parameter = new HashSet<Parameter>();

    private boolean isDynamic;

    private RequestMethod method;

    private InterfaceMeta parent;

    private String resultTypeName;

    public void addParameter(Parameter parameter) {
	// The key is the parameter's order; getParameter, strippedParameters and parameterTypes all
	// read this map, not the set filled by addParameters.
	parameters.put(parameter.getOrder(), parameter);
    }

    public List<Object> strippedParameters() {
	List<Object> params = new ArrayList<>();
	for (Parameter parameter : parameters.values()) {
	    params.add(parameter.getValue());
	}
	return params;
    }

    /**
     * Linear search by exact, case-sensitive name; returns the first match, or null when no
     * parameter has that name.
     */
    public Parameter getParameter(String name) {
	for (Parameter param : getParameters().values()) {
	    if (param.getName().equals(name)) {
		return param;
	    }
	}
	return null;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getFriendly() {
	return friendly;
    }

    public void setFriendly(String friendly) {
	this.friendly = friendly;
    }

    public Long getId() {
	return id;
    }

    public void setId(Long id) {
	this.id = id;
    }

    public boolean isDynamic() {
	return isDynamic;
    }

    public void setDynamic(boolean isDynamic) {
	this.isDynamic = isDynamic;
    }

    public OpParameterMap getParameters() {
	return parameters;
    }

    public void setParameters(OpParameterMap parameters) {
	this.parameters = parameters;
    }

    /**
     * Goes only into the set returned by getParameterSet; none of the lookup or listing methods
     * see it.
     */
    public void addParameters(Parameter param) {
	this.parameter.add(param);
    }

    public Set<Parameter> getParameterSet() {
	return parameter;
    }

    public InterfaceMeta getParent() {
	return parent;
    }

    public void setParent(InterfaceMeta parent) {
	this.parent = parent;
    }

    public String getPath() {
	return path;
    }

    public void setPath(String path) {
	this.path = path;
    }

    public RequestMethod getMethod() {
	return method;
    }

    public void setMethod(RequestMethod method) {
	this.method = method;
    }

    public Collection<String> parameterTypes() {
	List<String> typeList = new ArrayList<String>();
	for (Parameter parameter : getParameters().values()) {
	    typeList.add(parameter.getTypeName());
	}
	return typeList;
    }

    /**
     * Two hops, from operation to interface to service, so it needs the parent interface set.
     */
    public ServiceMeta serviceMeta() {
	return getParent().getParent();
    }

    public String serviceName() {
	return serviceMeta().getName();
    }

    public String getResultTypeName() {
	return resultTypeName;
    }

    public void setResultTypeName(String resultTypeName) {
	this.resultTypeName = resultTypeName;
    }

    /**
     * Copies the scalar fields and a lightweight copy of the parent. The copy starts with an empty
     * parameter map and set, since neither collection is copied. The parent must be set, because
     * its lightweightCopy is called.
     */
    public ServiceOpMeta lightweightCopy() {
	ServiceOpMeta lightweightCopy = new ServiceOpMeta();
	lightweightCopy.setId(getId());
	lightweightCopy.setName(getName());
	lightweightCopy.setParent(getParent().lightweightCopy());
	lightweightCopy.setDynamic(isDynamic());
	lightweightCopy.setFriendly(getFriendly());
	lightweightCopy.setMethod(getMethod());
	lightweightCopy.setResultTypeName(getResultTypeName());
	lightweightCopy.setPath(getPath());
	return lightweightCopy;
    }
}
