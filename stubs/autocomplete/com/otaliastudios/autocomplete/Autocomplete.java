// Stand-in for com.otaliastudios.autocomplete.Autocomplete (the Autocomplete library), which no
// registry serves. It watches an EditText and, as the policy decides, shows a popup under it with
// the presenter's items for the typed text; a picked item goes to the callback.
package com.otaliastudios.autocomplete;

import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

public final class Autocomplete<T> {
    private final EditText source;
    private final AutocompletePresenter<T> presenter;
    private final AutocompleteCallback<T> callback;
    private final AutocompletePolicy policy;
    private final PopupWindow popup;
    /** Set while the text is changed from here, so the change does not reopen the popup. */
    private boolean ignoreTextChanges;

    private Autocomplete(Builder<T> builder) {
        this.source = builder.source;
        this.presenter = builder.presenter;
        this.callback = builder.callback;
        this.policy = builder.policy != null ? builder.policy : new WholeTextPolicy();
        this.popup = new PopupWindow(source.getContext());
        popup.setContentView(presenter.getView());
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setOutsideTouchable(true);
        popup.setFocusable(false);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                policy.onDismiss(source.getText());
                if (callback != null) {
                    callback.onPopupVisibilityChanged(false);
                }
            }
        });
        presenter.registerClickProvider(new AutocompletePresenter.ClickProvider<T>() {
            @Override
            public void click(T item) {
                onItemClicked(item);
            }
        });
        source.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!ignoreTextChanges) {
                    onSourceTextChanged(s);
                }
            }
        });
    }

    public static <T> Builder<T> on(EditText source) {
        return new Builder<>(source);
    }

    public boolean isPopupShowing() {
        return popup.isShowing();
    }

    /**
     * Asks the presenter for the query's items and shows them under the text field, or closes the
     * popup when there are none.
     */
    public void showPopup(CharSequence query) {
        presenter.onQuery(query);
        if (!presenter.hasItems()) {
            dismissPopup();
            return;
        }
        AutocompletePresenter.PopupDimensions dimensions = presenter.getPopupDimensions();
        int width = dimensions.width == ViewGroup.LayoutParams.MATCH_PARENT ? source.getWidth() : dimensions.width;
        if (popup.isShowing()) {
            popup.update(source, width, dimensions.height);
        } else {
            popup.setWidth(width);
            popup.setHeight(dimensions.height);
            popup.showAsDropDown(source);
            if (callback != null) {
                callback.onPopupVisibilityChanged(true);
            }
        }
    }

    public void dismissPopup() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    private void onSourceTextChanged(Editable text) {
        int cursor = source.getSelectionEnd();
        if (popup.isShowing() && policy.shouldDismissPopup(text, cursor)) {
            dismissPopup();
        } else if (policy.shouldShowPopup(text, cursor)) {
            showPopup(policy.getQuery(text));
        }
    }

    private void onItemClicked(T item) {
        ignoreTextChanges = true;
        try {
            Editable text = source.getText();
            // When the callback returns false, this stub overwrites the text with the item's
            // string. In the library, the returned boolean only decides whether the popup closes.
            // Here the popup closes either way.
            if (callback == null || !callback.onPopupItemClicked(text, item)) {
                text.replace(0, text.length(), String.valueOf(item));
            }
            source.setSelection(source.getText().length());
        } finally {
            ignoreTextChanges = false;
        }
        dismissPopup();
    }

    /**
     * The library's builder also takes a popup elevation and a background drawable; this stub's
     * builder sets only the presenter, callback and policy.
     */
    public static final class Builder<T> {
        private final EditText source;
        private AutocompletePresenter<T> presenter;
        private AutocompleteCallback<T> callback;
        private AutocompletePolicy policy;

        private Builder(EditText source) {
            this.source = source;
        }

        public Builder<T> with(AutocompletePresenter<T> presenter) {
            this.presenter = presenter;
            return this;
        }

        public Builder<T> with(@Nullable AutocompleteCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        /** Without one, the whole text is the query and the popup shows while it is not empty. */
        public Builder<T> with(@Nullable AutocompletePolicy policy) {
            this.policy = policy;
            return this;
        }

        public Autocomplete<T> build() {
            if (presenter == null) {
                throw new IllegalStateException("Autocomplete needs a presenter");
            }
            return new Autocomplete<>(this);
        }
    }

    private static final class WholeTextPolicy implements AutocompletePolicy {
        @Override
        public boolean shouldShowPopup(Spannable text, int cursorPos) {
            return text.length() > 0;
        }

        @Override
        public boolean shouldDismissPopup(Spannable text, int cursorPos) {
            return text.length() == 0;
        }

        @Override
        public CharSequence getQuery(Spannable text) {
            return text;
        }

        @Override
        public void onDismiss(Spannable text) {
        }
    }
}
