// Stand-in for the player library's track menu adapter: one row whose click goes to this app's listener.
package com.google.android.exoplayer2.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import app.ui.listeners.ViewClickListener;

/**
 * Serves one text row whose click goes to a ViewClickListener with this adapter and the click type
 * each subclass passes.
 */
public abstract class TrackAdapter extends BaseAdapter {
    public final StyledPlayerControlView j;
    private final String text;
    private final int clickType;

    TrackAdapter(StyledPlayerControlView controlView, String text, int clickType) {
        j = controlView;
        this.text = text;
        this.clickType = clickType;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return text;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = new TextView(parent.getContext());
        row.setText(text);
        row.setOnClickListener(new ViewClickListener(this, clickType));
        return row;
    }
}
