/*
 * Shows the session-restore screen with its progress bar; ButterKnife binds pbRestore once the
 * layout is inflated.
 */
package com.prirenia.doctorassistant.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirenia.doctorassistant.R;

public class SessionRestoreFragment extends Fragment {

    @BindView(R.id.pb_restore) ProgressBar pbRestore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_session_restore, container, false);
        // Binding must happen after inflation, because the progress bar is looked up inside root.
        ButterKnife.bind(this, root);
        return root;
    }
}
