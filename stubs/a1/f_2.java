/* Stand-in for a camera library state source. */
package a1;

public interface f_2 extends e0.i1_2 {
}
