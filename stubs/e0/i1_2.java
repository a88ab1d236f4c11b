/* Stand-in for a camera library state. */
package e0;

public interface i1_2 {
}
