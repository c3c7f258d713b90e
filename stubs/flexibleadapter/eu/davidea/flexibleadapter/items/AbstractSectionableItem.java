// Stand-in for eu.davidea.flexibleadapter.items.AbstractSectionableItem (FlexibleAdapter), which
// no registry serves for the android.support RecyclerView: a row with the header it is listed
// under.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class AbstractSectionableItem<VH extends RecyclerView.ViewHolder, H extends IHeader> extends AbstractFlexibleItem<VH> implements ISectionable<VH, H> {
    protected H header;

    public AbstractSectionableItem(H header) {
        this.header = header;
    }

    @Override
    public H getHeader() {
        return header;
    }
}
