// Stand-in for the player library's track selection parameters builder: only what this app uses.
package tracks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TrackParametersBuilder {
    /** Track group id to the track type its override applies to. */
    public final Map<String, Integer> overrides = new HashMap<>();
    public final Set<Integer> disabledTrackTypes = new HashSet<>();
    public int ignoredTextSelectionFlags;

    public TrackParametersBuilder() {
    }

    public TrackParametersBuilder(TrackParameters params) {
        overrides.putAll(params.overrides);
        disabledTrackTypes.addAll(params.disabledTrackTypes);
        ignoredTextSelectionFlags = params.ignoredTextSelectionFlags;
    }

    public TrackParametersBuilder clearOverridesOfType(int type) {
        overrides.values().removeIf(t -> t == type);
        return this;
    }

    public TrackParametersBuilder enableTrackType(int type) {
        disabledTrackTypes.remove(type);
        return this;
    }
}
