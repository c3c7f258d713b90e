// Stand-in for eu.davidea.flexibleadapter.items.IHeader (FlexibleAdapter), which no registry
// serves for the android.support RecyclerView: a section header row.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public interface IHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {
}
