package unnamed;

public interface  MediaHandler
{
        public void  init(Suite midlet);
        public void  pause(Suite midlet);
        public void  resume(Suite midlet);
        public void  destroy(Suite midlet);

        public boolean  supportsType(String type);
}
