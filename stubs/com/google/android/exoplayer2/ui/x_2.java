// Stand-in for the player library's text track menu: its "off" row.
package com.google.android.exoplayer2.ui;

public class x_2 extends TrackAdapter {
    public x_2(StyledPlayerControlView controlView) {
        super(controlView, "Off", 4);
    }
}
