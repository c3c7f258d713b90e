/*
 * Full-screen dialog that plays a muted, looping instruction video with a caption for one
 * smart-trace step. getInstance stores the step in the arguments. onCreateView reads the step
 * back, wires the views and calls playVideo, which picks the caption and the video from the step.
 * Tapping the back text dismisses the dialog.
 */
package com.prirenia.doctorassistant.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.smarttrace.SmartTraceStep;

public class DialogTraceVideoInstructions extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "DialogTraceVideoInstructions";

    private static final String BUNDLE_SMART_TRACE_STEP = "smart_trace_step";

    private VideoView videoView;
    private TextView tvInstructions;
    private TextView tvBack;

    private SmartTraceStep smartTraceStep;

    /**
     * Build instances through here: onCreateView reads the step from these arguments, and a
     * fragment made without them fails there on a null bundle.
     */
    public static DialogTraceVideoInstructions getInstance(SmartTraceStep smartTraceStep) {
        DialogTraceVideoInstructions dialog = new DialogTraceVideoInstructions();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_SMART_TRACE_STEP, smartTraceStep);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog_theme);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // This runs in onStart because the window exists by then, and stretching it to both
            // screen dimensions makes the dialog fill the screen. getDialog is null when the
            // fragment is shown as an embedded view, hence the check.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_instructions, container, false);

        getDialog().setTitle(getString(R.string.smart_trace_video_dialog_title));

        Bundle args = getArguments();
        smartTraceStep = (SmartTraceStep) args.getSerializable(BUNDLE_SMART_TRACE_STEP);

        videoView = (VideoView) view.findViewById(R.id.video_view);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                mp.setVolume(0f, 0f);
                mp.setLooping(true);
            }
        });

        tvInstructions = (TextView) view.findViewById(R.id.tv_video_istructions);
        tvBack = (TextView) view.findViewById(R.id.tv_back);
        tvBack.setOnClickListener(this);

        // Must come after the step and both views are assigned, since playVideo reads all three.
        playVideo();

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back: {
                dismiss();
                break;
            }
        }
    }

    private void playVideo() {
        String uriPath = "";

        // STEP_1 and STEP_2 share the identify caption and video, and STEP_3 gets the adjust ones.
        // Any other step keeps the layout's caption and leaves the path empty.
        switch (smartTraceStep) {
            case STEP_1:
            case STEP_2:
                tvInstructions.setText(R.string.smart_photo_video_instruction_identify);

                uriPath = "android.resource://" + getActivity().getPackageName() + "/2131755009";
                break;
            case STEP_3:
                tvInstructions.setText(R.string.smart_photo_video_instruction_adjust);

                uriPath = "android.resource://" + getActivity().getPackageName() + "/2131755008";
                break;
        }

        videoView.setVideoURI(Uri.parse(uriPath));
        videoView.start();
    }
}
