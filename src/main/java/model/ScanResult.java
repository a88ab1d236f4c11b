/* One scanned frame: the barcodes found in it and the frame's image. */
package model;

import java.util.ArrayList;

public final class ScanResult {
    public final ArrayList data;
    public final Object image;
    public final Integer width;
    public final Integer height;

    public ScanResult(ArrayList data, Object image, Integer width, Integer height) {
        this.data = data;
        this.image = image;
        this.width = width;
        this.height = height;
    }
}
