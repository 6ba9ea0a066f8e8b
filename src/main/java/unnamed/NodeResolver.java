package unnamed;

/**
  * Resolves nodes to menus and menu items.
  */
public interface NodeResolver extends EventListener {
  public abstract Menu resolveNode (Component node);
  public abstract Label resolveHandle (Component node, int id);
  public abstract boolean handleKey (int type, int keyCode);
}
