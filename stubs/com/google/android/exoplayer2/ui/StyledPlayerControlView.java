// Stand-in for the player library's styled control view: only the members this app's listeners use.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import app.ui.listeners.ViewClickListener;
import player.PlayerInterface;

public class StyledPlayerControlView extends FrameLayout {
    /** The player, or null when none is attached. */
    public PlayerInterface R_3;
    /** Settings rows: 0 opens n0, 1 opens s0. */
    public final SettingsAdapter m0 = new SettingsAdapter(new String[] {"Text", "Audio", "Close"});
    /** Text track choices. */
    public final x_2 n0 = new x_2(this);
    /** Audio track choices. */
    public final o_2 s0 = new o_2(this);
    /** The settings window; shows m0 or one of its sub-settings. */
    public final PopupWindow o0;
    public final View settingsButton;
    public final G_2 overflowManager;
    private final LinearLayout settingsList;

    public StyledPlayerControlView(Context context) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        settingsButton = new View(context);
        settingsButton.setOnClickListener(new ViewClickListener(this, 1));
        View show = new View(context);
        show.setId(R.id.exo_overflow_show);
        LinearLayout extra = new LinearLayout(context);
        View hide = new View(context);
        hide.setId(R.id.exo_overflow_hide);
        extra.addView(hide);
        bar.addView(settingsButton);
        bar.addView(show);
        bar.addView(extra);
        addView(bar);
        overflowManager = new G_2(this);
        settingsList = new LinearLayout(context);
        settingsList.setOrientation(LinearLayout.VERTICAL);
        o0 = new PopupWindow(settingsList, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    /** The settings button: opens the settings window. */
    public static void a(StyledPlayerControlView view) {
        view.d(view.m0);
    }

    /** Shows the rows of `adapter` in the settings window. */
    public void d(BaseAdapter adapter) {
        settingsList.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            settingsList.addView(adapter.getView(i, null, settingsList));
        }
        if (!o0.isShowing()) {
            o0.showAsDropDown(this);
        }
    }

    public class SettingsAdapter extends BaseAdapter {
        /** Each row's current value text. */
        public final String[] i;

        SettingsAdapter(String[] values) {
            i = values;
        }

        @Override
        public int getCount() {
            return i.length;
        }

        @Override
        public Object getItem(int position) {
            return i[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = new TextView(parent.getContext());
            row.setText(i[position]);
            row.setOnClickListener(new ViewClickListener(new u_2(StyledPlayerControlView.this, position), 3));
            return row;
        }
    }
}
