package unnamed;

final class  CallFrame
{
        /** Operation index. */
        public int              index;
        /** Value of the frame. */
        public Object           value;
        /** Class name of the value. */
        public String           className;
        public boolean          ready;
        public boolean          active;


        public CallFrame(Suite scope, int index, Object value)
        {
                this.index     = index;
                this.value     = value;
                this.className = value.getClass().getName();
        }
}
