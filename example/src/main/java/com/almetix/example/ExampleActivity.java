package com.almetix.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.almetix.kinggridsign.AlmeTixEditText;
import com.almetix.kinggridsign.AlmeTixView;

/**
 * The host app's part: the handwriting edit text above the signature view, which is authorized
 * with the copyright that the starting intent carries.
 */
public class ExampleActivity extends Activity {
    public static final String EXTRA_COPYRIGHT = "copyright";

    AlmeTixEditText editText;
    AlmeTixView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        editText = new AlmeTixEditText(this);
        signatureView = new AlmeTixView(this);
        layout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(signatureView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3));
        setContentView(layout);
        signatureView.setAuthorization(this, this, getIntent().getStringExtra(EXTRA_COPYRIGHT), "1", "1", "example");
    }
}
