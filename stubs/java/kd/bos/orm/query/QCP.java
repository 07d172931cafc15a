// Stand-in for the host platform: comparison operators of a QFilter.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
}
