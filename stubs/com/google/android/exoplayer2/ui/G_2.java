// Stand-in for the player library's overflow controls manager: only the members this app's listeners use.
package com.google.android.exoplayer2.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import app.ui.listeners.ViewClickListener;

public class G_2 {
    /** Shows the overflow controls. */
    public final ValueAnimator q;
    /** Hides the overflow controls. */
    public final ValueAnimator r;

    public G_2(StyledPlayerControlView controlView) {
        View show = controlView.findViewById(R.id.exo_overflow_show);
        View hide = controlView.findViewById(R.id.exo_overflow_hide);
        View overflow = (View) hide.getParent();
        ViewClickListener listener = new ViewClickListener(this, 5);
        show.setOnClickListener(listener);
        hide.setOnClickListener(listener);
        q = ObjectAnimator.ofFloat(overflow, View.ALPHA, 0f, 1f);
        r = ObjectAnimator.ofFloat(overflow, View.ALPHA, 1f, 0f);
    }

    /** Stops any running overflow animation. */
    public void g() {
        q.cancel();
        r.cancel();
    }
}
