// Stand-in for the player library's settings row holder: only the members this app's listeners use.
package com.google.android.exoplayer2.ui;

public class u_2 {
    public final StyledPlayerControlView z;
    private final int position;

    public u_2(StyledPlayerControlView controlView, int position) {
        z = controlView;
        this.position = position;
    }

    public int getAdapterPosition() {
        return position;
    }
}
