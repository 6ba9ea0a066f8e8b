package unnamed;

/**
  * Resolves nodes to menus and menu items.
  */
public interface NodeResolver extends EventListener {
  public abstract Menu resolveNode (Component node);
  public abstract MenuItem resolveHandle (Component node, int id);
  public abstract boolean isCompatible (int major_version_jremote, int byte_gnu_inventor_soap_);
}
