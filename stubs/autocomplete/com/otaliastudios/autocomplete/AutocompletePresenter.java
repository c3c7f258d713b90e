// Stand-in for com.otaliastudios.autocomplete.AutocompletePresenter (the Autocomplete library),
// which no registry serves: what fills the suggestion popup for a query and reports the item
// the user picked.
package com.otaliastudios.autocomplete;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

public abstract class AutocompletePresenter<T> {
    private final Context context;
    private ClickProvider<T> clickProvider;

    public AutocompletePresenter(Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return context;
    }

    /** The popup's content; asked for once. */
    protected abstract ViewGroup getView();

    /** Shows the items for the query (the popup's query text, possibly empty). */
    protected abstract void onQuery(@Nullable CharSequence query);

    /** Whether the last query left anything to show; an empty popup is not shown. */
    boolean hasItems() {
        return true;
    }

    /**
     * The popup's size: ViewGroup.LayoutParams.MATCH_PARENT means the text field's width,
     * WRAP_CONTENT the content's size, anything else pixels. Default: field's width, content's
     * height.
     */
    protected PopupDimensions getPopupDimensions() {
        PopupDimensions dimensions = new PopupDimensions();
        dimensions.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dimensions.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return dimensions;
    }

    /** Hands the picked item to the popup, which passes it on and closes. */
    protected final void dispatchClick(T item) {
        if (clickProvider != null) {
            clickProvider.click(item);
        }
    }

    void registerClickProvider(ClickProvider<T> provider) {
        this.clickProvider = provider;
    }

    interface ClickProvider<T> {
        void click(T item);
    }

    public static class PopupDimensions {
        public int width;
        public int height;
    }
}
