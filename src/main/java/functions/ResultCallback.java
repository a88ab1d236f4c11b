/*
 * A one-method callback that takes an object and returns a result.
 */
package functions;

public interface ResultCallback {
    Object call(Object obj);
}
