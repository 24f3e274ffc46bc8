package com.zoho.instrument.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * One class of the byte-code configuration: the Call class its methods are recorded with, the
 * packages the generated code imports (comma separated), and its methods.
 */
public class ClassConfig {

	private final String className;
	private final String callClassName;
	private final String[] importList;
	private final List<Method> methodList = new ArrayList<>();

	public ClassConfig(String className, String callClassName, String imports) {
		this.className = className;
		this.callClassName = callClassName;
		this.importList = split(imports, ",");
	}

	/**
	 * params are comma separated type names; the setters are ';' separated calls on the call
	 * object (e.g. "setQuery($1)"), where a single quote stands for a double quote.
	 */
	void addMethodToBeInstrumented(String methodName, String operation, String params, String settersAtMethodEntry,
			String settersAtMethodExit, String settersAtMethodException, String code) {
		methodList.add(new Method(methodName, operation, split(params, ","), split(settersAtMethodEntry, ";"),
				split(settersAtMethodExit, ";"), split(settersAtMethodException, ";"), code));
	}

	private static String[] split(String value, String delimiter) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		String[] parts = value.split(delimiter);
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	public String getClassName() {
		return className;
	}

	public String getCallClassName() {
		return callClassName;
	}

	public String[] getImportList() {
		return importList;
	}

	public List<Method> getMethodList() {
		return methodList;
	}

	/** A method to rewrite and how (the operation: start, complete, continue, instrument_method, inject_code). */
	public static class Method {
		private final String methodName;
		private final String operation;
		private final String[] params;
		private final String[] settersAtMethodEntry;
		private final String[] settersAtMethodExit;
		private final String[] settersAtMethodException;
		private final String code;

		Method(String methodName, String operation, String[] params, String[] settersAtMethodEntry, String[] settersAtMethodExit,
				String[] settersAtMethodException, String code) {
			this.methodName = methodName;
			this.operation = operation;
			this.params = params;
			this.settersAtMethodEntry = settersAtMethodEntry;
			this.settersAtMethodExit = settersAtMethodExit;
			this.settersAtMethodException = settersAtMethodException;
			this.code = code;
		}

		public String getMethodName() {
			return methodName;
		}

		public String getOperation() {
			return operation;
		}

		public String[] getParams() {
			return params;
		}

		public String[] getSettersAtMethodEntry() {
			return settersAtMethodEntry;
		}

		public String[] getSettersAtMethodExit() {
			return settersAtMethodExit;
		}

		public String[] getSettersAtMethodException() {
			return settersAtMethodException;
		}

		public String getCode() {
			return code;
		}
	}
}
