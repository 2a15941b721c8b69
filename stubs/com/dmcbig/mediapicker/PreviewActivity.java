// Stand-in for the media picker library's preview screen: only the members this app's listeners use.
package com.dmcbig.mediapicker;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import app.ui.listeners.InsetsPaddingListener;

public class PreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        ViewCompat.setOnApplyWindowInsetsListener(root,
                new InsetsPaddingListener(WindowInsetsCompat.Type.systemBars(), 1, this));
    }
}
