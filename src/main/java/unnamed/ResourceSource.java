package unnamed;

public interface ResourceSource {
    public boolean isReady();
    public boolean isFailed();
    public boolean isRemote();
    public int getState();
    public void setActive(boolean enable);
    public void request(String url, ActionHandler callback);
    public void send(String url);
    public void handle(Request container);
}
