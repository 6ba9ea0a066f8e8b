package unnamed;

public interface  MediaHandler
{
        public void  init(App midlet);
        public void  pause(App midlet);
        public void  resume(App midlet);
        public void  destroy(App midlet);

        public boolean  supportsType(String type);
}
