/* One entry of a map: a name and a value. */
package common;

public final class KeyValue {
    public final String name;
    public final Object value;

    public KeyValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
