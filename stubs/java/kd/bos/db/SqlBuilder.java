// Stand-in for the host platform: builds one parameterised statement from fragments.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... fragmentParams) {
        sql.append(fragment);
        params.addAll(Arrays.asList(fragmentParams));
        return this;
    }

    /** Appends " column in (?, …)" with the values bound in order; an empty list matches nothing. */
    public SqlBuilder appendIn(String column, List<?> values) {
        sql.append(' ').append(column).append(" in (")
                .append(values.isEmpty() ? "null" : String.join(", ", Collections.nCopies(values.size(), "?"))).append(')');
        params.addAll(values);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
