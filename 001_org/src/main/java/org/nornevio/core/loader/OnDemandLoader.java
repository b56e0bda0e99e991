package org.nornevio.core.loader;

/**
 * The OnDemandLoader interface represents loading of
 * data executed only when the user requests for it.
 * */
public interface OnDemandLoader extends Loader {

}
