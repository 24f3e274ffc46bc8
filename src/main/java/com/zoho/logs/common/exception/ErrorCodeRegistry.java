/*
 * Collects each ErrorCode constant as it is constructed and records clashes: a number may be used
 * by only one constant across all enums, and a short-code prefix by only one enum class. Enum
 * constructors call registerErrorCode, which goes through the synchronized register to fill the
 * static maps and sets. scanAndRegisterErrorCodes later walks the com.zoho classpath, forces each
 * ErrorCode enum to initialize and finds enums whose constructors skip the registry. The construct
 * methods and getters read the results and never reset them.
 */
package com.zoho.logs.common.exception;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The ErrorCodeRegistry class provides a registry for error codes and short codes, allowing for the registration and verification of error codes
 * and their descriptions. It also provides methods for checking the existence of error codes and short codes, as well as for constructing
 * StringBuilders containing information about duplicate error codes and short codes, and enums that do not invoke the error code registry.
 * 
 */
public class ErrorCodeRegistry {

	private static final Logger LOGGER = Logger.getLogger(ErrorCodeRegistry.class.getName());
	/**
	 * Keyed on the bare number, so CRE800 and a constant numbered 800 in any other enum collide;
	 * the first one registered keeps the slot.
	 */
	protected static final ConcurrentHashMap<Integer, ErrorCode> ERROR_CODE_MAP = new ConcurrentHashMap<>();
	protected static final ConcurrentHashMap<String, Class<? extends ErrorCode>> SHORT_CODE_TYPE_MAP = new ConcurrentHashMap<>();
	/**
	 * The TreeMaps sort reports by number and by short code; the inner sets are HashSets, so
	 * entries under one key have no fixed order.
	 */
	private static final Map<Integer, Set<ErrorCode>> DUPLICATED_ERROR_CODES = new TreeMap<>();
	private static final Map<String, Set<String>> DUPLICATED_SHORT_CODES = new TreeMap<>();
	private static final Set<Class<?>> CLASSES_INVOKING_ERRORCODE_REGISTRY = new HashSet<>();
	private static final Set<Class<?>> CLASSES_NOT_INVOKING_ERRORCODE_REGISTRY = new HashSet<>();
	/**
	 * Holds constants registered since the scan last cleared it, so it acts as a buffer for each
	 * enum during the scan.
	 */
	private static Set<ErrorCode> registeredEnums = new HashSet<>();
	private static Set<ErrorCode> enumsNotInvokingErrorCodeRegistry = new HashSet<>();

	/**
	 * Registers an ErrorCode with its error code, short code, and class information.
	 *
	 * @param errorCode The ErrorCode to be registered.
	 */
	protected static synchronized void register(ErrorCode errorCode) {
		// Any exception from the getters is logged at WARNING and swallowed, and whatever was
		// recorded before it stays.
		try {
			int code = errorCode.getErrorCode();
			String shortCode = errorCode.getShortCode();
			Class<? extends ErrorCode> errorType = errorCode.getClass();

			ErrorCode existingCode = ERROR_CODE_MAP.putIfAbsent(code, errorCode);

			// The constant is added even when its number clashes, so the scan still treats it as
			// having called the registry.
			registeredEnums.add(errorCode);
			CLASSES_INVOKING_ERRORCODE_REGISTRY.add(errorType);

			// Example: CRE800 is registered, then another constant numbered 800 arrives; the map
			// keeps CRE800 and the duplicate set becomes both constants, and a third constant
			// joins that set. Registering the same constant twice gives a set holding only that
			// constant.
			if (existingCode != null) {
				if (DUPLICATED_ERROR_CODES.containsKey(code)) {
					Set<ErrorCode> existingErrorCodeDescription = DUPLICATED_ERROR_CODES.get(code);
					existingErrorCodeDescription.add(errorCode);

				} else {
					Set<ErrorCode> errorCodeDescription = new HashSet<>();
					errorCodeDescription.add(ERROR_CODE_MAP.get(code));
					errorCodeDescription.add(errorCode);
					DUPLICATED_ERROR_CODES.put(code, errorCodeDescription);
				}

			}

			Class<? extends ErrorCode> existingType = SHORT_CODE_TYPE_MAP.putIfAbsent(shortCode, errorType);

			// Only a different class counts, so the second CorrelationErrorCodes constant finds
			// its own class stored and passes.
			if (existingType != null && !existingType.equals(errorType)) {
				if (DUPLICATED_SHORT_CODES.containsKey(shortCode)) {
					Set<String> duplicateShortCodeClassNames = DUPLICATED_SHORT_CODES.get(shortCode);
					duplicateShortCodeClassNames.add(errorType.getName());

				} else {
					Set<String> classNames = new HashSet<>();

					classNames.add(errorType.getName());
					classNames.add(existingType.getName());

					DUPLICATED_SHORT_CODES.put(shortCode, classNames);
				}
				// On a prefix clash, the numeric entry is dropped only if this constant owns it.
				ERROR_CODE_MAP.remove(code, errorCode);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while registering the error codes", e);
		}
	}

	public static void scanAndRegisterErrorCodes() {
		try (ScanResult scanResult = new ClassGraph().enableAllInfo().acceptPackages("com.zoho").scan()) {
			scanResult.getClassesImplementing(ErrorCode.class.getName()).forEach(classInfo -> {
				try {
					Class<?> clazz = classInfo.loadClass();

					if (clazz.isEnum()) {


						// getEnumConstants initializes the enum if needed, which runs constructors
						// that call the registry; the copy into an ArrayList allows removeAll.
						List<ErrorCode> enums = new ArrayList<>(Arrays.asList((ErrorCode[]) clazz.getEnumConstants()));

						// This is the same monitor the static synchronized register holds. A
						// non-empty buffer means this enum's registering constants are in it, so
						// the leftovers never registered; clearing the buffer prepares it for the
						// next enum. An empty buffer flags the class unless an earlier
						// registration recorded it.
						synchronized (ErrorCodeRegistry.class) {
						if (!registeredEnums.isEmpty()) {
							enums.removeAll(registeredEnums);
							enumsNotInvokingErrorCodeRegistry.addAll(enums);

							registeredEnums.clear();

						} else {
							if (!CLASSES_INVOKING_ERRORCODE_REGISTRY.contains(clazz)) {
								CLASSES_NOT_INVOKING_ERRORCODE_REGISTRY.add(clazz);

							}
						}
						}

					} else {
						LOGGER.log(Level.WARNING, "Class " + clazz.getName() + " is not an enum, skipping verification.");
					}

				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Failed to load or verify class: " + classInfo.getName(), e);
				}
			});
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to scan classes implementing ErrorCode", e);
		}
	}

	/**
	 * Entry point for enum constructors; the FINE message is logged even when register caught and
	 * logged its own exception.
	 */
	public static void registerErrorCode(ErrorCode errorCode) {
		try {
			register(errorCode);
			LOGGER.log(Level.FINE, "ErrorCode registered successfully: {0}", errorCode);

		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "ErrorCode registration failed: {0}", e.getMessage());
		}
	}

	public static boolean isErrorCodeRegistered(int errorCode) {
		return ERROR_CODE_MAP.containsKey(errorCode);
	}

	public static boolean isShortCodeRegistered(String shortCode) {
		return SHORT_CODE_TYPE_MAP.containsKey(shortCode);
	}

	/**
	 * Returns null when no numeric clash was recorded; codes are listed in ascending order, each
	 * line showing NAME (EnumSimpleName -> PREFIXnumber).
	 */
	public static StringBuilder constructDuplicateErrorCodeStringBuilder() {
		if (!DUPLICATED_ERROR_CODES.isEmpty()) {
			StringBuilder duplicateErrorCodeBuilder = new StringBuilder();
			duplicateErrorCodeBuilder.append("Found duplicate error codes. Please review and remove the duplicates (WARNING) --> \n");
			for (Map.Entry<Integer, Set<ErrorCode>> entry : DUPLICATED_ERROR_CODES.entrySet()) {
				duplicateErrorCodeBuilder.append("Error Code: ").append(entry.getKey()).append("\n");
				for (ErrorCode error : entry.getValue()) {
					duplicateErrorCodeBuilder.append(" - ").append(error.getDescription()).append(" (")
							.append(error.getClass().getSimpleName()).append(" -> ").append(error.getErrorCodeAsString())
							.append(")\n");
				}
			}
			return duplicateErrorCodeBuilder;
		}
		return null;
	}

	public static StringBuilder constructDuplicateShortCodeStringBuilder() {
		if (!DUPLICATED_SHORT_CODES.isEmpty()) {
			StringBuilder duplicateShortCodeBuilder = new StringBuilder();
			duplicateShortCodeBuilder.append("Found duplicate short codes. Please review and remove the duplicates -->\n");
			for (Map.Entry<String, Set<String>> entry : DUPLICATED_SHORT_CODES.entrySet()) {
				duplicateShortCodeBuilder.append("Short Code: ").append(entry.getKey()).append("\n");
				for (String code : entry.getValue()) {
					duplicateShortCodeBuilder.append(" - ").append(code).append("\n");
				}
			}
			return duplicateShortCodeBuilder;
		}
		return null;
	}

	public static StringBuilder constructEnumsNotInvokingErrorCodeRegistry() {
		if (!enumsNotInvokingErrorCodeRegistry.isEmpty()) {
			StringBuilder result = new StringBuilder();
			result.append("Found enums not invoking ErrorCodeRegistry. Please review and invoke the ErrorCodeRegistry in the respective constructors -->\n");

			// Groups by simple name, so same-named enums in different packages share one heading;
			// group order follows HashMap iteration.
			Map<String, List<ErrorCode>> groupedByClass = enumsNotInvokingErrorCodeRegistry.stream()
					.collect(Collectors.groupingBy(errorCode -> errorCode.getClass().getSimpleName()));

			for (Map.Entry<String, List<ErrorCode>> entry : groupedByClass.entrySet()) {
				String className = entry.getKey();
				List<ErrorCode> errorCodes = entry.getValue();

				result.append(className).append(":\n");

				for (ErrorCode errorCode : errorCodes) {
					result.append("    - ").append(errorCode.getDescription()).append(" (")
							.append(errorCode.getErrorCodeAsString()).append(")").append("\n");
				}

			}
			return result;
		}
		return null;
	}

	/**
	 * These getters return the live collections, so changes made by a caller alter later reports.
	 */
	public static Set<Class<?>> getClassessNotInvokingErrorRegistry() {
		return CLASSES_NOT_INVOKING_ERRORCODE_REGISTRY;
	}

	public static Map<String, Set<String>> getDuplicateShortCodeMap() {
		return DUPLICATED_SHORT_CODES;
	}

	public static Map<Integer, Set<ErrorCode>> getDuplicateErrorCodeMap() {
		return DUPLICATED_ERROR_CODES;
	}
	
	
	
}
