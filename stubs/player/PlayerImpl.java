// Stand-in for the player library's player: track parameters and media-item transition events.
package player;

import app.ui.listeners.InsetsPaddingListener;
import java.util.ArrayList;
import java.util.List;
import tracks.TrackParameters;
import tracks.TrackParametersBuilder;
import util.ListenerEvent;

public class PlayerImpl implements PlayerInterface {
    private final List<PlayerListener> listeners = new ArrayList<>();
    private TrackParameters trackParameters = new TrackParameters(new TrackParametersBuilder());

    public TrackParameters getTrackParameters() {
        return trackParameters;
    }

    public void setTrackParameters(TrackParameters params) {
        trackParameters = params;
    }

    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    /** Moves to another media item and tells every listener why. */
    public void transitionTo(MediaEntry entry, int reason) {
        ListenerEvent event = new InsetsPaddingListener(reason, 0, entry);
        for (PlayerListener listener : listeners) {
            event.invoke(listener);
        }
    }
}
