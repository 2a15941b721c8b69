// Stand-in for the player library's listener: only the callback this app's listeners use.
package player;

public interface PlayerListener {
    void onMediaItemTransition(MediaEntry entry, int reason);
}
