/*
 * Handles a list-item click in one of two ways chosen by type. With type 0, the PickerActivity
 * target records the clicked position in P, shows that entry's d in K, swaps N's medias for that
 * entry's f and closes O. Otherwise, the MaterialAutoCompleteTextView target takes the item,
 * forwards the click to its own listener and closes its popup.
 */
package app.ui.listeners;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.ListPopupWindow;

import com.dmcbig.mediapicker.PickerActivity;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int type;
    public final KeyEvent.Callback target;

    public ItemClickListener(KeyEvent.Callback callback, int type) {
        this.type = type;
        this.target = callback;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (this.type) {
            case 0:
                PickerActivity pickerActivity = (PickerActivity) this.target;
                // P is notified only when the selection actually changes, while N is refreshed on
                // every click, even a repeat of the same position.
                if (pickerActivity.P.selectedIndex != position) {
                    pickerActivity.P.selectedIndex = position;
                    pickerActivity.P.notifyDataSetChanged();
                }
                pickerActivity.K.setText(pickerActivity.P.folders.get(position).d);
                pickerActivity.N.medias = pickerActivity.P.folders.get(pickerActivity.P.selectedIndex).f;
                pickerActivity.N.notifyDataSetChanged();
                pickerActivity.O.dismiss();
                break;
            default:
                MaterialAutoCompleteTextView materialAutoCompleteTextView = (MaterialAutoCompleteTextView) this.target;
                // A negative position carries no adapter index, so the selected item of the popup
                // d is used instead.
                MaterialAutoCompleteTextView.a(materialAutoCompleteTextView, position < 0 ? materialAutoCompleteTextView.d.getSelectedItem() : materialAutoCompleteTextView.getAdapter().getItem(position));
                AdapterView.OnItemClickListener onItemClickListener = materialAutoCompleteTextView.getOnItemClickListener();
                ListPopupWindow listPopupWindow = materialAutoCompleteTextView.d;
                if (onItemClickListener != null) {
                    View listSelectedView = view;
                    int listSelectedItemPos = position;
                    long listSelectedItemId = id;
                    // The forwarded parent is always the popup's list view. When the view is
                    // missing or the position is negative, view, position and id are all taken
                    // from the popup's current selection so the three stay consistent.
                    if (view == null || position < 0) {
                        listSelectedView = listPopupWindow.getSelectedView();
                        listSelectedItemPos = listPopupWindow.getSelectedItemPosition();
                        listSelectedItemId = listPopupWindow.getSelectedItemId();
                    }
                    onItemClickListener.onItemClick(listPopupWindow.getListView(), listSelectedView, listSelectedItemPos, listSelectedItemId);
                }
                listPopupWindow.dismiss();
                break;
        }
    }
}
