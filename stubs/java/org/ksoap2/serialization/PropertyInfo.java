// Stand-in for the ksoap2-android library's PropertyInfo: a named request parameter.
package org.ksoap2.serialization;

public class PropertyInfo {
    String name;
    Object value, type;

    public void setName(String name) { this.name = name; }
    public void setValue(Object value) { this.value = value; }
    public void setType(Object type) { this.type = type; }
}
