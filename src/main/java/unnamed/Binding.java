package unnamed;

public final class Binding {
    public Key key;
    public String name;
    public Value2 value;

    public Binding(Key k, String p, Value2 v) {
        this.key = k; this.name = p; this.value = v;
    }
}
