/* Stand-in for the camera library's holder of camera state callbacks. */
package z6;

import android.hardware.camera2.CameraDevice;
import java.util.ArrayList;
import java.util.List;

public final class d {
    public final List<CameraDevice.StateCallback> a = new ArrayList<>();
}
