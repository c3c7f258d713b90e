// Stand-in for eu.davidea.flexibleadapter.FlexibleAdapter (FlexibleAdapter 5), which no registry
// serves for the android.support RecyclerView (5.1 is built on AndroidX). It lists IFlexible
// items, each section preceded by its header row, filters them with a Serializable constraint,
// keeps the current section's header stuck to the top and drives a FastScroller.
package eu.davidea.flexibleadapter;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FastScroller.BubbleTextCreator {

    /** The only selection mode here: rows are clicked, never selected. */
    public static final int MODE_IDLE = 0;

    private static int logLevel = Integer.MAX_VALUE;
    private static String logTag = "FlexibleAdapter";

    public OnItemClickListener mItemClickListener;

    /** The items currently listed, without headers. */
    private List<T> items = new ArrayList<>();
    /** What the RecyclerView shows: items with their header rows. */
    private final List<IFlexible> rows = new ArrayList<>();
    private boolean headersShown;
    private Serializable filter;
    private Runnable pendingFilter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private boolean stickyHeaders;
    private int stickyHeaderElevationDp;
    private final StickyHeaderDecoration stickyHeaderDecoration = new StickyHeaderDecoration();

    public FlexibleAdapter(@Nullable List<T> items) {
        this(items, null, false);
    }

    public FlexibleAdapter(@Nullable List<T> items, @Nullable Object listeners) {
        this(items, listeners, false);
    }

    /**
     * listeners: an OnItemClickListener becomes mItemClickListener. With stableIds, a row's id is
     * its item's hashCode().
     */
    public FlexibleAdapter(@Nullable List<T> items, @Nullable Object listeners, boolean stableIds) {
        if (listeners instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listeners;
        }
        setHasStableIds(stableIds);
        setItems(items);
    }

    /**
     * Log priority (android.util.Log.DEBUG etc.) from which the adapter logs; off by default.
     */
    public static void enableLogs(int level) {
        logLevel = level;
    }

    public static void useTag(String tag) {
        logTag = tag;
    }

    private static void log(String message) {
        if (logLevel <= Log.DEBUG) {
            Log.d(logTag, message);
        }
    }

    /**
     * Only MODE_IDLE is supported.
     */
    public void setMode(int mode) {
        if (mode != MODE_IDLE) {
            throw new IllegalArgumentException("Only MODE_IDLE is supported, got " + mode);
        }
    }

    private void setItems(@Nullable List<T> newItems) {
        items = newItems == null ? new ArrayList<T>() : new ArrayList<>(newItems);
        buildRows();
    }

    /**
     * A header row goes before each run of items that share that header.
     */
    private void buildRows() {
        rows.clear();
        IHeader lastHeader = null;
        for (T item : items) {
            if (headersShown && item instanceof ISectionable) {
                IHeader header = ((ISectionable) item).getHeader();
                if (header != null && !header.equals(lastHeader)) {
                    rows.add(header);
                }
                lastHeader = header;
            }
            rows.add(item);
        }
    }

    // ---- contents ----

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * The row at position, header rows included; null outside the list.
     */
    @SuppressWarnings("unchecked")
    public T getItem(int position) {
        if (position < 0 || position >= rows.size()) {
            return null;
        }
        return (T) rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return rows.get(position).hashCode();
    }

    /**
     * Replaces the items at once, without the filter, and calls onPostUpdate. A filter still
     * waiting to run is dropped, since it was for older items.
     */
    public void updateDataSet(@Nullable List<T> newItems, boolean animate) {
        cancelPendingFilter();
        setItems(newItems);
        notifyDataSetChanged();
        log("updateDataSet: " + items.size() + " items, " + rows.size() + " rows");
        onPostUpdate();
    }

    protected void onPostUpdate() {
        refreshStickyHeader();
    }

    // ---- filter ----

    public void setFilter(@Nullable Serializable filter) {
        this.filter = filter;
    }

    public boolean hasFilter() {
        return filter != null;
    }

    /**
     * The filter if it is of that class, else null.
     */
    @Nullable
    public <F extends Serializable> F getFilter(Class<F> filterClass) {
        return filterClass.isInstance(filter) ? filterClass.cast(filter) : null;
    }

    /**
     * After delay ms, on the main thread, lists the items that pass the filter (every item that
     * is not IFilterable, or when no filter is set) and calls onPostFilter. A newer call replaces
     * one still waiting.
     */
    public void filterItems(@NonNull List<T> unfilteredItems, long delay) {
        cancelPendingFilter();
        final List<T> source = new ArrayList<>(unfilteredItems);
        pendingFilter = new Runnable() {
            @Override
            public void run() {
                pendingFilter = null;
                List<T> passed = new ArrayList<>();
                for (T item : source) {
                    if (filter == null || !(item instanceof IFilterable) || ((IFilterable) item).filter(filter)) {
                        passed.add(item);
                    }
                }
                setItems(passed);
                notifyDataSetChanged();
                log("filterItems: " + passed.size() + " of " + source.size() + " items pass " + filter);
                onPostFilter();
            }
        };
        mainHandler.postDelayed(pendingFilter, delay);
    }

    private void cancelPendingFilter() {
        if (pendingFilter != null) {
            mainHandler.removeCallbacks(pendingFilter);
            pendingFilter = null;
        }
    }

    public void onPostFilter() {
        refreshStickyHeader();
    }

    // ---- headers ----

    /**
     * Whether header rows are listed; set before the adapter is first shown.
     */
    public void setDisplayHeadersAtStartUp(boolean displayHeaders) {
        if (headersShown != displayHeaders) {
            headersShown = displayHeaders;
            buildRows();
            notifyDataSetChanged();
        }
    }

    public boolean areHeadersShown() {
        return headersShown;
    }

    /**
     * The headers listed now, each once, in list order.
     */
    public List<IHeader> getHeaderItems() {
        Set<IHeader> headers = new LinkedHashSet<>();
        for (IFlexible row : rows) {
            if (row instanceof IHeader) {
                headers.add((IHeader) row);
            }
        }
        return new ArrayList<>(headers);
    }

    /**
     * Keeps the header of the top row's section drawn at the top of the list.
     */
    public void setStickyHeaders(boolean sticky) {
        stickyHeaders = sticky;
        if (recyclerView != null) {
            recyclerView.removeItemDecoration(stickyHeaderDecoration);
            if (sticky) {
                recyclerView.addItemDecoration(stickyHeaderDecoration);
            }
        }
    }

    /** Depth in dp of the shadow under the sticky header. */
    public void setStickyHeaderElevation(int elevationDp) {
        stickyHeaderElevationDp = elevationDp;
        refreshStickyHeader();
    }

    private void refreshStickyHeader() {
        if (recyclerView != null && stickyHeaders) {
            recyclerView.invalidate();
        }
    }

    // ---- fast scroller ----

    /**
     * Connects the fast scroller to this adapter's list; it stays hidden until
     * toggleFastScroller().
     */
    public void setFastScroller(FastScroller fastScroller) {
        this.fastScroller = fastScroller;
        fastScroller.setBubbleTextCreator(this);
        fastScroller.setVisibility(View.GONE);
        if (recyclerView != null) {
            fastScroller.setRecyclerView(recyclerView);
        }
    }

    /** Shows the fast scroller if hidden, hides it if shown. */
    public void toggleFastScroller() {
        if (fastScroller != null) {
            fastScroller.setVisibility(fastScroller.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /** The fast scroller's bubble text for a row: its position counted from 1. */
    @Override
    public String onCreateBubbleText(int position) {
        return String.valueOf(position + 1);
    }

    // ---- RecyclerView ----

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        setStickyHeaders(stickyHeaders);
        if (fastScroller != null) {
            fastScroller.setRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(stickyHeaderDecoration);
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /** The view type is the row's layout. */
    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getLayoutRes();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    private RecyclerView.ViewHolder createHolder(ViewGroup parent, int layoutRes) {
        for (IFlexible row : rows) {
            if (row.getLayoutRes() == layoutRes) {
                View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
                return row.createViewHolder(view, this);
            }
        }
        throw new IllegalStateException("No row has layout " + layoutRes);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        rows.get(position).bindViewHolder(this, holder, position, payloads);
    }

    public interface OnItemClickListener {
        /** position is the clicked row's adapter position. */
        boolean onItemClick(View view, int position);
    }

    /**
     * Draws the header of the top row's section over the list. The next section's header pushes
     * it up as it arrives.
     */
    private class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
        private RecyclerView.ViewHolder holder;
        private int holderLayout;
        private IHeader boundHeader;
        private final Paint shadowPaint = new Paint();

        @Override
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (!headersShown || parent.getChildCount() == 0) {
                return;
            }
            int top = parent.getChildAdapterPosition(parent.getChildAt(0));
            IHeader header = headerOf(top);
            if (header == null) {
                return;
            }
            View headerView = headerView(parent, header);
            int headerHeight = headerView.getHeight();

            float offset = 0;
            for (int i = 1; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION && rows.get(position) instanceof IHeader
                        && rows.get(position) != header && child.getTop() < headerHeight) {
                    offset = Math.min(0, child.getTop() - headerHeight);
                    break;
                }
            }

            int save = canvas.save();
            canvas.translate(parent.getPaddingLeft(), parent.getPaddingTop() + offset);
            headerView.draw(canvas);
            float shadow = stickyHeaderElevationDp * parent.getResources().getDisplayMetrics().density;
            if (shadow > 0) {
                shadowPaint.setShader(new LinearGradient(0, headerHeight, 0, headerHeight + shadow,
                        0x40000000, 0x00000000, Shader.TileMode.CLAMP));
                canvas.drawRect(0, headerHeight, headerView.getWidth(), headerHeight + shadow, shadowPaint);
            }
            canvas.restoreToCount(save);
        }

        @Nullable
        private IHeader headerOf(int position) {
            if (position < 0 || position >= rows.size()) {
                return null;
            }
            IFlexible row = rows.get(position);
            if (row instanceof IHeader) {
                return (IHeader) row;
            }
            return row instanceof ISectionable ? ((ISectionable) row).getHeader() : null;
        }

        @SuppressWarnings("unchecked")
        private View headerView(RecyclerView parent, IHeader header) {
            if (holder == null || holderLayout != header.getLayoutRes()) {
                holderLayout = header.getLayoutRes();
                View view = LayoutInflater.from(parent.getContext()).inflate(holderLayout, parent, false);
                holder = header.createViewHolder(view, FlexibleAdapter.this);
                boundHeader = null;
            }
            if (boundHeader != header) {
                header.bindViewHolder(FlexibleAdapter.this, holder, rows.indexOf(header), Collections.emptyList());
                boundHeader = header;
            }
            View view = holder.itemView;
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            return view;
        }
    }
}
