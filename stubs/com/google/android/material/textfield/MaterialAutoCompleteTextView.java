// Stand-in for the material library's dropdown text field: only the members this app's listeners use.
package com.google.android.material.textfield;

import android.content.Context;
import android.widget.ListAdapter;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.ListPopupWindow;
import app.ui.listeners.ItemClickListener;

public class MaterialAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    /** The dropdown showing the adapter's items. */
    public final ListPopupWindow d;

    public MaterialAutoCompleteTextView(Context context) {
        super(context);
        d = new ListPopupWindow(context);
        d.setAnchorView(this);
        d.setOnItemClickListener(new ItemClickListener(this, 1));
    }

    @Override
    public <T extends ListAdapter & android.widget.Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        d.setAdapter(getAdapter());
    }

    @Override
    public void showDropDown() {
        d.show();
    }

    /** Puts the chosen item's text in the field without filtering. */
    public static void a(MaterialAutoCompleteTextView view, Object item) {
        view.setText(view.convertSelectionToString(item), false);
    }
}
