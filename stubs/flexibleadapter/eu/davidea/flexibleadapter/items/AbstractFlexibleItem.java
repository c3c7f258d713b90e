// Stand-in for eu.davidea.flexibleadapter.items.AbstractFlexibleItem (FlexibleAdapter), which no
// registry serves for the android.support RecyclerView: an IFlexible that is enabled until told
// otherwise.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {
    private boolean enabled = true;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
