package unnamed;

import java.util.TimerTask;

public final class TimerJob2 extends TimerTask {
    private Screen pool;
    private Widget2 task;
    private Job handle;

    public TimerJob2(Screen cont, Widget2 subspace, Job r) {
        pool = cont;
        task = subspace;
        handle = r;
    }
    
    public final boolean cancel() {
        pool = null;
        task = null;
        handle = null;
        return super.cancel();
    }
    
    public final void run() {
        try {
            final Widget2 subspace;
            if ((subspace = task) == null) return;
            Job r;
            if ((r = handle) == null) {
                r = subspace.getHandler(9);
            }
            if (r == null) return;
            Microthread rack = pool.getCurrent();
            try {
                rack.setObject(1, this);
                rack.execute(r);
            } finally { pool.setCurrent(rack); }
        } catch (Throwable e) {
        }
    }
}
