/*
 * Stand-in for the criteria matcher library (com.manageengine.criteriamatcher), which no
 * registry serves: one condition "key comparator value". The comparator is named in words
 * (EQUALS, NOT_EQUALS, CONTAINS, NOT_CONTAINS, STARTS_WITH, ENDS_WITH, GREATER_THAN,
 * GREATER_THAN_OR_EQUALS_TO, LESS_THAN, LESS_THAN_OR_EQUALS_TO, in any case) or by its sign
 * (=, !=, >, >=, <, <=); getComparison() is its number in that list.
 * The host program may put its own operation in place of one: the classpath resource
 * criteria-operations.properties maps a comparator name to an Operation subclass (no-argument
 * constructor), whose match(expected, actual) then decides alone.
 */
package com.manageengine.criteriamatcher.core.data;

import com.manageengine.criteriamatcher.common.operation.Contains;
import com.manageengine.criteriamatcher.common.operation.EndsWith;
import com.manageengine.criteriamatcher.common.operation.Equals;
import com.manageengine.criteriamatcher.common.operation.GreaterThan;
import com.manageengine.criteriamatcher.common.operation.GreaterThanOrEquals;
import com.manageengine.criteriamatcher.common.operation.LessThan;
import com.manageengine.criteriamatcher.common.operation.LessThanOrEquals;
import com.manageengine.criteriamatcher.common.operation.Operation;
import com.manageengine.criteriamatcher.common.operation.StartsWith;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

public class Criterion {

    enum Comparator {
        EQUALS("=", Equals::new, false),
        NOT_EQUALS("!=", Equals::new, true),
        CONTAINS("contains", Contains::new, false),
        NOT_CONTAINS("!contains", Contains::new, true),
        STARTS_WITH("startswith", StartsWith::new, false),
        ENDS_WITH("endswith", EndsWith::new, false),
        GREATER_THAN(">", GreaterThan::new, false),
        GREATER_THAN_OR_EQUALS_TO(">=", GreaterThanOrEquals::new, false),
        LESS_THAN("<", LessThan::new, false),
        LESS_THAN_OR_EQUALS_TO("<=", LessThanOrEquals::new, false);

        final String sign;
        final Supplier<Operation> operation;
        final boolean negate;

        Comparator(String sign, Supplier<Operation> operation, boolean negate) {
            this.sign = sign;
            this.operation = operation;
            this.negate = negate;
        }

        static Comparator of(String name) {
            String trimmed = name == null ? "" : name.trim();
            for (Comparator comparator : values()) {
                if (comparator.name().equalsIgnoreCase(trimmed) || comparator.sign.equalsIgnoreCase(trimmed)
                        || comparator.name().replace("_", "").equalsIgnoreCase(trimmed)) {
                    return comparator;
                }
            }
            if ("==".equals(trimmed)) {
                return EQUALS;
            }
            throw new IllegalArgumentException("Unknown comparator: " + name);
        }
    }

    private static final Map<Comparator, Class<? extends Operation>> HOST_OPERATIONS = hostOperations();

    private final String key;
    private final Object value;
    private final Comparator comparator;

    Criterion(String key, Object value, String comparator) {
        this.key = key;
        this.value = value;
        this.comparator = Comparator.of(comparator);
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public int getComparison() {
        return comparator.ordinal();
    }

    public String getComparisonString() {
        return comparator.name();
    }

    /** Whether the actual value satisfies this condition. */
    public boolean matches(Object actualValue) {
        Class<? extends Operation> hostOperation = HOST_OPERATIONS.get(comparator);
        if (hostOperation != null) {
            try {
                return hostOperation.getDeclaredConstructor().newInstance().match(value, actualValue);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return comparator.operation.get().match(value, actualValue) != comparator.negate;
    }

    private static Map<Comparator, Class<? extends Operation>> hostOperations() {
        Map<Comparator, Class<? extends Operation>> operations = new EnumMap<>(Comparator.class);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : Criterion.class.getClassLoader())
                .getResourceAsStream("criteria-operations.properties")) {
            if (in == null) {
                return operations;
            }
            Properties properties = new Properties();
            properties.load(in);
            for (String name : properties.stringPropertyNames()) {
                operations.put(Comparator.of(name),
                        Class.forName(properties.getProperty(name).trim()).asSubclass(Operation.class));
            }
            return operations;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read criteria-operations.properties", e);
        }
    }
}
