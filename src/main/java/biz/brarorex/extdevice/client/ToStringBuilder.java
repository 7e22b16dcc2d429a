/*
 * Builds strings shaped like Name[a=1,b=x]. The constructor writes the name and the opening
 * bracket, each append adds a comma-separated name=value pair, and toString closes the bracket.
 */
package biz.brarorex.extdevice.client;

/**
 * A simple toString builder.
 *
 */
public class ToStringBuilder {
    private StringBuffer _sb = new StringBuffer();
    /**
     * Set after the first pair, so that every later pair gets a leading comma.
     */
    private boolean _addedField;
    /**
     * Makes repeated toString calls add the closing bracket only once, so append calls belong
     * before the first toString.
     */
    private boolean _completed;

    public ToStringBuilder(String name) {
        _sb.append(name).append('[');
    }

    public ToStringBuilder append(String name, String value) {
        if (_addedField) {
            _sb.append(',');
        }
        _sb.append(name).append('=').append(value);
        _addedField = true;
        return this;
    }

    public ToStringBuilder append(String name, int value) {
        return append(name, String.valueOf(value));
    }

    public ToStringBuilder append(String name, double value) {
        return append(name, String.valueOf(value));
    }

    public ToStringBuilder append(String name, long value) {
        return append(name, String.valueOf(value));
    }

    /**
     * A null object is written as the text null through String.valueOf.
     */
    public ToStringBuilder append(String name, Object value) {
        return append(name, String.valueOf(value));
    }

    public ToStringBuilder append(String name, boolean value) {
        return append(name, String.valueOf(value));
    }

    public String toString() {
        if (!_completed) {
            _sb.append(']');
            _completed = true;
        }
        return _sb.toString();
    }
}
