// Stand-in for tourguide.tourguide.ToolTip (the TourGuide library), which no registry serves: the
// title and description shown next to the highlighted view.
package tourguide.tourguide;

public class ToolTip {
    String title;
    String description;

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }
}
