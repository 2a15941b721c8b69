// Stand-in for the player library's audio track menu: its "auto" row.
package com.google.android.exoplayer2.ui;

public class o_2 extends TrackAdapter {
    public o_2(StyledPlayerControlView controlView) {
        super(controlView, controlView.getResources().getString(R.string.exo_track_selection_auto), 2);
    }
}
