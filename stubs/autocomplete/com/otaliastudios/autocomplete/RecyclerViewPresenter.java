// Stand-in for com.otaliastudios.autocomplete.RecyclerViewPresenter (the Autocomplete library),
// which no registry serves: a presenter whose popup is a vertical RecyclerView.
package com.otaliastudios.autocomplete;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class RecyclerViewPresenter<T> extends AutocompletePresenter<T> {
    private RecyclerView recyclerView;

    public RecyclerViewPresenter(Context context) {
        super(context);
    }

    /** The list's adapter; asked for once, when the popup is first built. */
    protected abstract RecyclerView.Adapter instantiateAdapter();

    @Override
    protected ViewGroup getView() {
        if (recyclerView == null) {
            recyclerView = new RecyclerView(getContext());
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(instantiateAdapter());
        }
        return recyclerView;
    }

    @Override
    boolean hasItems() {
        return recyclerView.getAdapter().getItemCount() > 0;
    }
}
