/*
 * Dispatches a click to one of six actions chosen by type, each casting target to a different
 * class, so the caller must pair type and target correctly. Type 0 either requests media-image
 * read permission for a PickerActivity or opens its app details settings. Types 2 and 4 rebuild
 * the player's track parameters with overrides cleared for track type 1 or 3, apply them and
 * dismiss o0. Type 3 routes by adapter position, while type 1 and the default delegate to the
 * control view and to G_2.
 */
package app.ui.listeners;

import tracks.TrackParameters;
import tracks.TrackParametersBuilder;

import player.PlayerImpl;
import player.PlayerInterface;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.dmcbig.mediapicker.PickerActivity;
import com.google.android.exoplayer2.ui.G_2;
import com.google.android.exoplayer2.ui.R;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.o_2;
import com.google.android.exoplayer2.ui.u_2;
import com.google.android.exoplayer2.ui.x_2;

public final class ViewClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;

    public ViewClickListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        Object obj = this.target;
        switch (type) {
            case 0: {
                PickerActivity pickerActivity = (PickerActivity) obj;

                // Both the settings screen and the permission request use request code 301, so the
                // activity receives either outcome under one code.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(pickerActivity, Manifest.permission.READ_MEDIA_IMAGES)) {
                    // 用户选择了拒绝且不再询问
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", pickerActivity.getPackageName(), null);
                    intent.setData(uri);
                    pickerActivity.startActivityForResult(intent, 301);
                } else {
                    ActivityCompat.requestPermissions(pickerActivity, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 301);
                }
                return;
            }
            case 1: {
                StyledPlayerControlView styledPlayerControlView = (StyledPlayerControlView) obj;
                StyledPlayerControlView.a(styledPlayerControlView);
                return;
            }
            case 2: {
                o_2 audioAdapter = (o_2) obj;
                StyledPlayerControlView controlView = audioAdapter.j;
                PlayerInterface player = controlView.R_3;
                if (player != null) {
                    // The builder starts from a copy of the current parameters, so only the type-1
                    // settings change and everything else carries over. When no player is set,
                    // nothing happens and o0 stays open.
                    TrackParametersBuilder builder = new TrackParametersBuilder(((PlayerImpl) player).getTrackParameters());
                    builder.clearOverridesOfType(1);
                    builder.enableTrackType(1);
                    ((PlayerImpl) controlView.R_3).setTrackParameters(new TrackParameters(builder));
                    String string = controlView.getResources().getString(R.string.exo_track_selection_auto);
                    // Slot 1 of m0's i array receives the localized automatic-selection string.
                    controlView.m0.i[1] = string;
                    controlView.o0.dismiss();
                }
                return;
            }
            case 3: {
                u_2 settingHolder = (u_2) obj;
                int adapterPosition = settingHolder.getAdapterPosition();
                StyledPlayerControlView controlView = settingHolder.z;
                // Position 0 passes n0 to d and position 1 passes s0. Any other position,
                // including a negative one, only dismisses o0.
                if (adapterPosition == 0) {
                    controlView.d(controlView.n0);
                } else if (adapterPosition == 1) {
                    controlView.d(controlView.s0);
                } else {
                    controlView.o0.dismiss();
                }
                return;
            }
            case 4: {
                x_2 textAdapter = (x_2) obj;
                StyledPlayerControlView controlView = textAdapter.j;
                PlayerInterface player = controlView.R_3;
                // As in type 2, a null player makes the click a no-op.
                if (player != null) {
                    TrackParametersBuilder builder = new TrackParametersBuilder(((PlayerImpl) player).getTrackParameters());
                    builder.clearOverridesOfType(3);
                    builder.ignoredTextSelectionFlags = -3;
                    ((PlayerImpl) controlView.R_3).setTrackParameters(new TrackParameters(builder));
                    controlView.o0.dismiss();
                }
                return;
            }
            default: {
                G_2 overflowManager = (G_2) obj;
                // g runs on every click for this target, before any view id is checked. An id
                // other than exo_overflow_show or exo_overflow_hide starts neither q nor r.
                overflowManager.g();
                if (v.getId() == R.id.exo_overflow_show) {
                    overflowManager.q.start();
                    return;
                } else {
                    if (v.getId() == R.id.exo_overflow_hide) {
                        overflowManager.r.start();
                        return;
                    }
                    return;
                }
            }
        }
    }
}
