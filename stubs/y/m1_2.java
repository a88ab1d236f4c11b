/* Stand-in for a camera library state source. */
package y;

public interface m1_2 extends e0.i1_2 {
}
