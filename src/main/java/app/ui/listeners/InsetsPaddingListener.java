/*
 * Wraps a target object, an int argument and a type selector so one instance can act either as a
 * player event or as a window-insets handler. As an event, invoke passes the target and argument
 * to a PlayerListener's media-item transition callback. As an insets handler, argument is the
 * inset-type mask and type decides whether target is a PickerActivity or a PreviewActivity.
 */
package app.ui.listeners;

import player.MediaEntry;
import player.PlayerListener;

import util.ListenerEvent;

import android.content.res.Configuration;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.dmcbig.mediapicker.PickerActivity;
import com.dmcbig.mediapicker.PreviewActivity;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener, ListenerEvent {

    public final int type;
    public final int argument;
    public final Object target;

    /**
     * The parameters come in the order argument, type, target, which differs from the field order.
     */
    public InsetsPaddingListener(int argument, int type, Object target) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void invoke(Object obj) {
        ((PlayerListener) obj).onMediaItemTransition((MediaEntry) this.target, this.argument);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // In landscape (or any orientation other than portrait or square), selected insets of left
        // 48 and right 0 give padding 48, 0, 0, 0; portrait or square sets all four sides to zero,
        // and null insets leave the padding untouched and return null.
        int insetTypes = this.argument;
        Object obj = this.target;
        switch (type) {
            case 0: {
                PickerActivity pickerActivity = (PickerActivity) obj;
                if (insets != null) {
                    int orientation = pickerActivity.getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_SQUARE) {
                        v.setPadding(0, 0, 0, 0);
                    } else {
                        Insets typeInsets = insets.getInsets(insetTypes);
                        v.setPadding(typeInsets.left, 0, typeInsets.right, 0);
                    }
                }
                return insets;
            }
            // Every type other than 0 lands here, so the target must then be a PreviewActivity or
            // the cast throws.
            default: {
                PreviewActivity previewActivity = (PreviewActivity) obj;
                if (insets != null) {
                    int orientation = previewActivity.getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_SQUARE) {
                        v.setPadding(0, 0, 0, 0);
                    } else {
                        Insets typeInsets = insets.getInsets(insetTypes);
                        v.setPadding(typeInsets.left, 0, typeInsets.right, 0);
                    }
                }
                return insets;
            }
        }
    }

}
