package unnamed;

public interface MessageHandler {

    public void onMessage(String msg, String arg0, Job notify);
    
}
