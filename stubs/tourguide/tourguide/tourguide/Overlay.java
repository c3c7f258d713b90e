// Stand-in for tourguide.tourguide.Overlay (the TourGuide library), which no registry serves: the
// dimmed layer over the screen with a hole around the highlighted view.
package tourguide.tourguide;

import android.view.View;

public class Overlay {
    public enum Style {
        Rectangle
    }

    /** Dimming colour: black at about 70 % opacity. */
    int backgroundColor = 0xB3000000;
    Style style = Style.Rectangle;
    View.OnClickListener onClickListener;

    public Overlay setStyle(Style style) {
        this.style = style;
        return this;
    }

    /**
     * Called for a tap on the dimmed part of the overlay.
     */
    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
