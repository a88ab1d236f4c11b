/* Receives one decoded frame from the scanner. */
package common;

import java.util.ArrayList;

public interface Callback {
    void sendBarcode(ArrayList data, Object image, Integer width, Integer height);
}
