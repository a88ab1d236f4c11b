/* Stand-in for the camera library's surface request. */
package y;

public class t1_2 {
    /** The requested dynamic range. */
    public interface DynamicRange {
        boolean a();
    }

    public DynamicRange c;
}
