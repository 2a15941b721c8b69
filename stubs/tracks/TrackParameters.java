// Stand-in for the player library's track selection parameters: an immutable copy of a builder.
package tracks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TrackParameters {
    public final Map<String, Integer> overrides;
    public final Set<Integer> disabledTrackTypes;
    public final int ignoredTextSelectionFlags;

    public TrackParameters(TrackParametersBuilder builder) {
        overrides = new HashMap<>(builder.overrides);
        disabledTrackTypes = new HashSet<>(builder.disabledTrackTypes);
        ignoredTextSelectionFlags = builder.ignoredTextSelectionFlags;
    }
}
