// Stand-in for the player library's media item: this app only passes it along.
package player;

public class MediaEntry {
}
