package screen.capture;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Size of the virtual display the screen is mirrored into. It is taken from the device's display
 * metrics when first asked for, by the same rule ReplayUtil sizes the video with: pixels converted
 * to density-independent pixels and rounded down to a multiple of 16 (1080 x 1920 px at density
 * 3.0 gives 352 x 640). Without usable metrics it is 640 x 360.
 */
public class RecorderConfig {

    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 360;

    private static RecorderConfig sInstance;

    public int width;
    public int height;

    private RecorderConfig(DisplayMetrics metrics) {
        width = toVideoSize(metrics.widthPixels, metrics.density);
        height = toVideoSize(metrics.heightPixels, metrics.density);
        // If either side comes out as 0, both fall back together, so the size is never half
        // measured and half default.
        if (width <= 0 || height <= 0) {
            width = DEFAULT_WIDTH;
            height = DEFAULT_HEIGHT;
        }
    }

    private static int toVideoSize(int pixels, float density) {
        // A density of 0 or below would make the division meaningless. Returning 0 sends the
        // constructor to the defaults.
        if (density <= 0) {
            return 0;
        }
        // Truncated before the 16-step rounding: 1080 px at density 3.0 gives 360 dp, then 352.
        return ((int) (pixels / density)) / 16 * 16;
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. The metrics are read
     * only once, so later display changes are not picked up.
     */
    public static synchronized RecorderConfig getInstance() {
        if (sInstance == null) {
            sInstance = new RecorderConfig(Resources.getSystem().getDisplayMetrics());
        }
        return sInstance;
    }
}
