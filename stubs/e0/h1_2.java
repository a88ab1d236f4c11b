/* Stand-in for a camera library listener of state changes. */
package e0;

public interface h1_2 {
    void a(i1_2 state);
}
