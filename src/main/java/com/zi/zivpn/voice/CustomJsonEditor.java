package com.zi.zivpn.voice;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

// The multi-line JSON editor of the V2Ray settings screen
public class CustomJsonEditor extends AppCompatEditText {

    /**
     * The two-argument constructor lets a layout inflater create this view from XML.
     */
    public CustomJsonEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
