// Stand-in for eu.davidea.flexibleadapter.items.ISectionable (FlexibleAdapter), which no registry
// serves for the android.support RecyclerView: a row that belongs to a header's section.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public interface ISectionable<VH extends RecyclerView.ViewHolder, H extends IHeader> extends IFlexible<VH> {
    H getHeader();
}
