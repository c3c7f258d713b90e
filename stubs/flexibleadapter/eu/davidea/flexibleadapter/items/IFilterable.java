// Stand-in for eu.davidea.flexibleadapter.items.IFilterable (FlexibleAdapter), which no registry
// serves for the android.support RecyclerView: a row that decides whether it passes the adapter's
// filter.
package eu.davidea.flexibleadapter.items;

import java.io.Serializable;

public interface IFilterable {
    /** constraint is the adapter's filter (FlexibleAdapter.setFilter), never null here. */
    boolean filter(Serializable constraint);
}
