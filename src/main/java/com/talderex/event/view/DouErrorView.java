/*
 * Shows a picture with a message in a vertically centered row inflated from R.layout.error; it
 * starts hidden, and showErrorView or showNullView set the error or empty picture and the text,
 * then reveal it.
 */
package com.talderex.event.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talderex.event.R;

public class DouErrorView extends LinearLayout {

    protected ImageView errorImage;
    protected TextView errorText;

    public DouErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DouErrorView(Context context) {
        super(context);
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.error, this);
        errorImage = (ImageView) findViewById(R.id.errorimage);
        errorText = (TextView) findViewById(R.id.errortext);
        this.setGravity(Gravity.CENTER_VERTICAL);
        setVisible(false);

    }

    /**
     * Same as showNullView but with the error picture.
     */
    public void showErrorView(String error) {
        setVisible(true);
        errorImage.setImageResource(R.drawable.pic_error);
        errorText.setText(error);
    }
    
    public void showNullView(String nullstr) {
        setVisible(true);
        errorImage.setImageResource(R.drawable.pic_null);
        errorText.setText(nullstr);
    }

    /**
     * Hiding uses INVISIBLE, so the view keeps its layout space while hidden.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            this.setVisibility(View.VISIBLE);
        } else {
            this.setVisibility(View.INVISIBLE);

        }
    }
}
