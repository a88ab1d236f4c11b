/* Stand-in for the camera library's stream information. */
package y;

public class k_2 {
    public boolean d;
}
