package org.nornevio.core.constant;

/**
 * Root for all Constant, Subtypes can contain only "public static final"
 * declarations.
 */
public interface Constant {

}
