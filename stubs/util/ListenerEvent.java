// Stand-in for the player library's listener event callback: only the member this app uses.
package util;

public interface ListenerEvent {
    void invoke(Object listener);
}
