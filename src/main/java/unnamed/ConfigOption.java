package unnamed;

/** 
  * Configurable option.
  *
  * Wraps a name, type, value and flags of an option node.
  * 
  */
public final class ConfigOption {
  Value2 node;
  Value2 options;
  protected boolean modified;

  /** Constructor              
    * @param node option node with the entries:
    * <PRE>
    *    "name"
    *    "description"
    *    "editable"
    *    "visible"
    *    "type"
    *    "value"
    *    "options"
    * </PRE>
    * 
    */
  public ConfigOption (Value2 node) {
    this.node = node;
    // options stays null when the node has no options entry, so getOptions can return null.
    if (!node.getByKey ("options").isNull ())
      this.options = node.getByKey ("options");
  }
  
  public final String getName () {
    return node.getByKey ("name").toString ();
  }

  public final boolean isEditable () {
    return node.getByKey ("editable").isTrue ();
  }

  public final boolean isVisible () {
    return node.getByKey ("visible").isTrue ();
  }

  public final String getType () {
    return node.getByKey ("type").toString ();
  }

  public final String getDescription () {
    String result = node.getByKey ("description").toString ();
    // Falls back to the name when the description is null or empty.
    return result != null && result.length () != 0 ? result  :  node.getByKey ("name").toString ();
  }
  public final Value2 getOptions () {
    return this.options;
  }
  public final Value2 getValue () {
    return node.getByKey ("value");
  }
  /**
    * Sets the value of this option and marks it as modified if it changed.
    */
  public final void setValue (Value2 value) {
    // value must not be null. modified is only set on a real change and is never cleared here.
    if (!value.equals (getValue ())) {
      node.putPair (Value2.ofString ("value"), value);
      modified = true;
    }
  }
  
}
