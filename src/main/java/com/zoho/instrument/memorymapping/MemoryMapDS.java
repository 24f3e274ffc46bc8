/*
 * Reports the running JVM process's id through ProcessHandle.
 */
package com.zoho.instrument.memorymapping;

public class MemoryMapDS {

	public static long getPid() {
		return ProcessHandle.current().pid();
	}
}
