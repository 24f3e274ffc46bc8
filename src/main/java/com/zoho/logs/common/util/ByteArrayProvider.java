package com.zoho.logs.common.util;

/**
 * A value that gives its own byte form.
 */
public interface ByteArrayProvider {

    byte[] toByteArray() throws Exception;
}
