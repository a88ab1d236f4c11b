/* Stand-in for a future's completer. */
package w0;

public interface i_2 {
}
