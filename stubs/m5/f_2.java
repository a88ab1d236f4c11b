/* Stand-in for the Flutter engine's binary reply: it takes one encoded answer. */
package m5;

public interface f_2 {
    void a(Object reply);
}
