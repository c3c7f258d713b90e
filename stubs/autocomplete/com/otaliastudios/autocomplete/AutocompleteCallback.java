// Stand-in for com.otaliastudios.autocomplete.AutocompleteCallback (the Autocomplete library),
// which no registry serves.
package com.otaliastudios.autocomplete;

import android.text.Editable;

public interface AutocompleteCallback<T> {
    /**
     * The user picked item; editable is the text field's text. Return true when the text has
     * been dealt with here; false lets the popup replace the text with item.toString().
     */
    boolean onPopupItemClicked(Editable editable, T item);

    void onPopupVisibilityChanged(boolean shown);
}
