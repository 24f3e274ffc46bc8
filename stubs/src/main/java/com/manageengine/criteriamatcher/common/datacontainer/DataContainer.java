/*
 * Stand-in for the criteria matcher library (com.manageengine.criteriamatcher), which no
 * registry serves: the data a criteria tree is matched against.
 */
package com.manageengine.criteriamatcher.common.datacontainer;

public interface DataContainer {

    /** The value under a key, or null. */
    Object get(String key);
}
