/* Stand-in for the camera library's renderer input format. */
package q0;

public enum f_2 {
    DEFAULT,
    YUV
}
