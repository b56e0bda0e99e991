package org.nornevio.core.service.signature;

/**
 * Builds operation signatures for the proxy invocation handler, which holds one but calls none yet.
 */
public class ServiceOpSignatureBuilder {
}
