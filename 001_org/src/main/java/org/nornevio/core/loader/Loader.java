package org.nornevio.core.loader;

/**
 * The Loader Interface is a marker for different types of Loaders exposed to Appops.
 * This interface can be used as a data type for a loader from the outside, so that the
 * user of the loader may not know any specifics of the loader.
 * */
public interface Loader {

}
