// Stand-in for the host platform: a filter on an entity's properties (paths through entries and
// references allowed). and/or add to the filter in place and return it, folding left to right.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Further conditions, each joined with "and" or "or" to the result so far. */
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nested.add(new Object[]{true, other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nested.add(new Object[]{false, other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The property paths this filter reads. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>(Collections.singletonList(property));
        nested.forEach(part -> properties.addAll(((QFilter) part[1]).getProperties()));
        return properties;
    }

    /** Whether the row whose property values the resolver gives passes the filter. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = compare(resolver.apply(property));
        for (Object[] part : nested) {
            boolean and = (Boolean) part[0];
            if (and == result) {
                result = ((QFilter) part[1]).test(resolver);
            }
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return matches(actual, value);
            case "!=":
                return actual != null && !matches(actual, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
                return values.stream().anyMatch(candidate -> matches(actual, candidate));
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return actual != null && Pattern.matches(regex, String.valueOf(actual));
            case "ftlike":
                return actual != null && String.valueOf(actual).contains(String.valueOf(value));
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                // The stub accepts only these operators and throws on any other, such as ">" or
                // "<"; the platform's QFilter also supports those comparisons.
                throw new UnsupportedOperationException("Filter operator " + cp);
        }
    }

    /** Equality across types: numbers by value (id 7 equals "7"), dates by time, a list by any element. */
    private static boolean matches(Object actual, Object expected) {
        if (actual instanceof Collection) {
            return ((Collection<?>) actual).stream().anyMatch(element -> matches(element, expected));
        }
        if (expected instanceof DynamicObject) {
            return matches(actual, ((DynamicObject) expected).getPkValue());
        }
        if (actual == null || expected == null) {
            return false;
        }
        if (actual instanceof Number || expected instanceof Number) {
            try {
                return new BigDecimal(actual.toString().trim()).compareTo(new BigDecimal(expected.toString().trim())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).getTime() == ((Date) expected).getTime();
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return DynamicObject.toBoolean(actual) == DynamicObject.toBoolean(expected);
        }
        return DynamicObject.toText(actual).equals(DynamicObject.toText(expected));
    }
}
