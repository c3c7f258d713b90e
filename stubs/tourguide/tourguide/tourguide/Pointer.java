// Stand-in for tourguide.tourguide.Pointer (the TourGuide library), which no registry serves: the
// dot that marks the middle of the highlighted view.
package tourguide.tourguide;

import android.graphics.Color;

public class Pointer {
    int color = Color.WHITE;
    /** Diameter in dp. */
    int sizeDp = 30;
}
