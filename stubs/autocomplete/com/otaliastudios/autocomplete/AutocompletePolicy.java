// Stand-in for com.otaliastudios.autocomplete.AutocompletePolicy (the Autocomplete library),
// which no registry serves: when the popup opens and closes and what it is asked for.
package com.otaliastudios.autocomplete;

import android.text.Spannable;

public interface AutocompletePolicy {
    boolean shouldShowPopup(Spannable text, int cursorPos);

    boolean shouldDismissPopup(Spannable text, int cursorPos);

    CharSequence getQuery(Spannable text);

    void onDismiss(Spannable text);
}
