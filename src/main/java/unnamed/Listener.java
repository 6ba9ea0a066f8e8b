package unnamed;

/**
 * Receives "attach" and "detach" callbacks.
 */
public interface Listener {
    void onAttach(Object old, SavedRecord neu);
    
    void onDetach(Object old, SavedRecord neu);
}
