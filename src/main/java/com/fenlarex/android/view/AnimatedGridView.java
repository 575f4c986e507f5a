package com.fenlarex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The issues grid; the rows animate themselves as they are bound.
 */
public class AnimatedGridView extends GridView {

    public AnimatedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
