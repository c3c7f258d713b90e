package com.prirenia.doctorassistant.views.shadow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button of an icon and a label, drawn straight over the photo or camera preview: the white label
 * casts a dark shadow so it stays readable on any background. In a layout the label comes from
 * android:text; in code from setButtonText and setIconRes. The icon is hidden until one is set.
 */
public class ShadowButton extends LinearLayout {

    private static final float SHADOW_RADIUS_DP = 3;
    private static final float SHADOW_OFFSET_DP = 1;
    private static final int SHADOW_COLOR = 0xB3000000;
    private static final float PADDING_DP = 8;
    private static final float TEXT_SIZE_SP = 14;

    private ImageView icon;
    private TextView text;

    public ShadowButton(Context context) {
        this(context, null);
    }

    public ShadowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setFocusable(true);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (PADDING_DP * density);
        setPadding(padding, padding, padding, padding);

        icon = new ImageView(context);
        icon.setVisibility(View.GONE);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        text.setShadowLayer(SHADOW_RADIUS_DP * density, 0, SHADOW_OFFSET_DP * density, SHADOW_COLOR);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = padding / 2;
        addView(text, textParams);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence label = a.getText(0);
            a.recycle();
            if (label != null) {
                text.setText(label);
            }
        }
    }

    public void setButtonText(String buttonText) {
        text.setText(buttonText);
    }

    public void setIconRes(int iconRes) {
        icon.setImageResource(iconRes);
        icon.setVisibility(View.VISIBLE);
    }
}
