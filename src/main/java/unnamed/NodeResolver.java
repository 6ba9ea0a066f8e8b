package unnamed;

/**
  * A shell's handler: gives the menu and the soft key labels for a node, and handles keys and events.
  */
public interface NodeResolver extends EventListener {
  /**
   * Each method takes the node it applies to, so one resolver can serve many nodes.
   */
  public abstract Menu getMenu (Component node);
  public abstract Label getSoftKey (Component node, int position);
  public abstract boolean handleKey (int type, int keyCode);
}
