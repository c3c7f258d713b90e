// Stand-in for eu.davidea.flexibleadapter.items.AbstractHeaderItem (FlexibleAdapter), which no
// registry serves for the android.support RecyclerView: base class of section headers.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class AbstractHeaderItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH> implements IHeader<VH> {
}
