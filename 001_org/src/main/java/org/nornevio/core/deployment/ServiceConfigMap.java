package org.nornevio.core.deployment;

import java.util.HashMap;

import org.nornevio.core.service.ServiceConfig;

// Deprecated


@Deprecated
public class ServiceConfigMap extends HashMap<String, ServiceConfig>{

}
