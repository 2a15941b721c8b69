// Stand-in for the media picker library's picker screen: only the members this app's listeners use.
package com.dmcbig.mediapicker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import app.ui.listeners.InsetsPaddingListener;
import app.ui.listeners.ItemClickListener;
import app.ui.listeners.ViewClickListener;
import com.dmcbig.mediapicker.entity.Folder;
import java.util.ArrayList;
import java.util.List;

public class PickerActivity extends Activity {
    public FolderAdapter P;
    /** Title: the chosen folder's name. */
    public TextView K;
    public MediaAdapter N;
    /** Folder chooser. */
    public ListPopupWindow O;
    public Button permissionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        K = new TextView(this);
        permissionButton = new Button(this);
        permissionButton.setOnClickListener(new ViewClickListener(this, 0));
        // The grid's adapter starts empty, and nothing in this stub fills it or the folder list,
        // unlike the library's picker, which loads the device's media into its folders and grid.
        // Anything meant to show has to be put into medias and folders from outside.
        N = new MediaAdapter();
        GridView grid = new GridView(this);
        grid.setAdapter(N);
        root.addView(K);
        root.addView(permissionButton);
        root.addView(grid);
        setContentView(root);
        P = new FolderAdapter();
        O = new ListPopupWindow(this);
        O.setAnchorView(K);
        O.setAdapter(P);
        O.setOnItemClickListener(new ItemClickListener(this, 0));
        ViewCompat.setOnApplyWindowInsetsListener(root,
                new InsetsPaddingListener(WindowInsetsCompat.Type.systemBars(), 0, this));
    }

    /** Rows showing each entry's text. */
    abstract static class TextAdapter extends BaseAdapter {
        abstract String text(int position);

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            row.setText(text(position));
            return row;
        }
    }

    public static class FolderAdapter extends TextAdapter {
        public int selectedIndex;
        public List<Folder> folders = new ArrayList<>();

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        String text(int position) {
            return folders.get(position).d;
        }
    }

    public static class MediaAdapter extends TextAdapter {
        public List<String> medias = new ArrayList<>();

        @Override
        public int getCount() {
            return medias.size();
        }

        @Override
        public Object getItem(int position) {
            return medias.get(position);
        }

        @Override
        String text(int position) {
            return medias.get(position);
        }
    }
}
