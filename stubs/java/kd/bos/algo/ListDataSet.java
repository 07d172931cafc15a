// Stand-in for the host platform: a DataSet over query rows already read.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ListDataSet implements DataSet {

    private final Iterator<DynamicObject> rows;

    public ListDataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        DynamicObject row = rows.next();
        return new Row() {
            public Object get(int index) {
                return row.get(index);
            }

            public String getString(int index) {
                return row.getString(index);
            }

            public String getString(String field) {
                return row.getString(field);
            }

            public Long getLong(int index) {
                return row.getLong(index);
            }

            public Long getLong(String field) {
                return row.getLong(field);
            }

            public Integer getInteger(int index) {
                return DynamicObject.toInt(row.get(index));
            }

            public Integer getInteger(String field) {
                return row.getInt(field);
            }
        };
    }

    /** Iterating goes on from the current row, so a hasNext() before a for-each loses nothing. */
    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
    }
}
