/* Stand-in for a future's resolver, which receives the completer. */
package w0;

public interface j_2 {
    Object v(i_2 completer);
}
