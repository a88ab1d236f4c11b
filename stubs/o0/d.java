/* Stand-in for the camera library's surface processor. */
package o0;

public class d {
    public e_2 a;
}
