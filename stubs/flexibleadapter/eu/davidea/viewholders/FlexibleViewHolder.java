// Stand-in for eu.davidea.viewholders.FlexibleViewHolder (FlexibleAdapter), which no registry
// serves for the android.support RecyclerView: a view holder whose row clicks go to the adapter's
// mItemClickListener.
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;

public class FlexibleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        super(view);
        this.mAdapter = adapter;
        view.setOnClickListener(this);
    }

    /**
     * Clicks on headers and on disabled rows are not passed on.
     */
    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || mAdapter.mItemClickListener == null) {
            return;
        }
        IFlexible item = mAdapter.getItem(position);
        if (item != null && item.isEnabled() && !(item instanceof IHeader)) {
            mAdapter.mItemClickListener.onItemClick(view, position);
        }
    }
}
