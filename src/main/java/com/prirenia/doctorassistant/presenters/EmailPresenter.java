/*
 * Autocomplete popup presenter that shows email suggestions in a RecyclerView. The library obtains
 * the adapter from instantiateAdapter and passes each query change to onQuery. onQuery filters a
 * copy of the email list by case-insensitive substring and gives the result to the adapter. The
 * adapter binds one row per email and sends a tapped row's email back through dispatchClick.
 * onQuery uses adapter with no null check, so instantiateAdapter must run first.
 */
package com.prirenia.doctorassistant.presenters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.otaliastudios.autocomplete.AutocompletePresenter;
import com.otaliastudios.autocomplete.RecyclerViewPresenter;

import java.util.ArrayList;
import java.util.List;

public class EmailPresenter extends RecyclerViewPresenter<String> {
  protected Adapter adapter;
  /**
   * Held by reference; onQuery copies it on every query, so the adapter never holds this list
   * itself.
   */
  private List<String> emails;

  public EmailPresenter(Context context, List<String> emails) {
    super(context);
    this.emails = emails;
  }

  @Override
  protected AutocompletePresenter.PopupDimensions getPopupDimensions() {
    // Both dimensions wrap content, so the popup sizes itself to its rows.
    AutocompletePresenter.PopupDimensions dims = new AutocompletePresenter.PopupDimensions();
    dims.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    dims.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    return dims;
  }

  @Override
  protected RecyclerView.Adapter instantiateAdapter() {
    adapter = new Adapter();
    return adapter;
  }

  @Override
  protected void onQuery(@Nullable CharSequence query) {
    List<String> copy = new ArrayList<>(emails);
    // A null or empty query shows every email.
    if (TextUtils.isEmpty(query)) {
      adapter.setData(copy);
    } else {
      List<String> data = new ArrayList<>();
      String dataSet = query.toString().toLowerCase();
      for (String data_string : copy) {
        if (data_string.toLowerCase().contains(dataSet) || data_string.toLowerCase().contains(dataSet)) {
          data.add(data_string);
        }
      }
      adapter.setData(data);
    }
    // setData only swaps the list reference, so the RecyclerView has to be told to redraw here.
    adapter.notifyDataSetChanged();
  }

  class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
    private List<String> data;

    public void setData(List<String> data) {
      this.data = data;
    }

    @Override public int getItemCount() {
      // Reports zero rows until the first setData call.
      return data != null ? data.size() : 0;
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      return new Holder(inflater.inflate(R.layout.item_email_autocomplete, parent, false));
    }

    private boolean isEmpty() {
      return data == null || data.isEmpty();
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
      // Clears any text and listener left over from a reused holder.
      if (isEmpty()) {
        holder.tvEmail.setText("");
        holder.root.setOnClickListener(null);
        return;
      }
      // Captured as final so the click listener reports the email shown in this row.
      final String email = data.get(position);
      holder.tvEmail.setText(email);
      holder.root.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          EmailPresenter.this.dispatchClick(email);
        }
      });
    }

    public class Holder extends RecyclerView.ViewHolder {
      private View root;
      private TextView tvEmail;

      public Holder(View root) {
        super(root);
        this.root = root;
        tvEmail = root.findViewById(R.id.tv_email);
      }
    }
  }
}
