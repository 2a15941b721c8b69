// Stand-in for the player library's player interface: this app only casts it to PlayerImpl.
package player;

public interface PlayerInterface {
}
