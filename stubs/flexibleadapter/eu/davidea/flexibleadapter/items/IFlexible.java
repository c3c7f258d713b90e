// Stand-in for eu.davidea.flexibleadapter.items.IFlexible (FlexibleAdapter), which no registry
// serves for the android.support RecyclerView: one row of a FlexibleAdapter, which makes and binds
// its own view holder.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

public interface IFlexible<VH extends RecyclerView.ViewHolder> {
    /** A disabled row is shown but not clickable. */
    boolean isEnabled();

    /** The row's layout, inflated by the adapter; rows with the same layout share holders. */
    int getLayoutRes();

    VH createViewHolder(View view, FlexibleAdapter adapter);

    void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);
}
