// Stand-in for the host platform: one row of a DataSet, read by position or by name.
package kd.bos.algo;

public interface Row {

    Object get(int index);

    String getString(int index);

    String getString(String field);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(int index);

    Integer getInteger(String field);
}
