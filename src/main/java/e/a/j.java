package e.a;

import java.util.concurrent.TimeUnit;

import e.a.p.g.e_2;

public abstract class j
{
	public abstract b_2 a();

	static {
        // Defaults to 15, read as minutes.
        long tolerance = Long.getLong("rx2.scheduler.drift-tolerance", 15);

        // the converted value is not kept
        TimeUnit.MINUTES.toNanos(tolerance);
    }

    public e.a.n.b_2 b(Runnable run) {
        return c(run, 0L, TimeUnit.NANOSECONDS);
    }

    /**
     * The returned task disposes its worker after running, even when the task throws.
     */
    public e.a.n.b_2 c(Runnable run, long delay, TimeUnit unit) {
    	final b_2 w = a();
    	
        Runnable wrapper = e.a.r.a.q(run);

        a task = new a(wrapper, w);

        w.c(task, delay, unit);
        
        return task;
    }
    
    
    static final class a implements e.a.n.b_2, Runnable
    {
    	final Runnable d;
		final b_2 e;
		
		Thread f;

        a(Runnable task, b_2 worker) {
			this.d = task;
			this.e = worker;
		}
		
		@Override
		public void dispose() {
			if (f == Thread.currentThread() && e instanceof e_2) {
				((e_2) e).f();
			} else {
				e.dispose();
			}
		}
		
		@Override
		public void run() {
			// Records the running thread so dispose can tell it is called from inside run. It is
			// cleared afterwards.
			f = Thread.currentThread();
			try {
				d.run();
			} finally {
				dispose();
				f = null;
			}
		}
    }
	
	public static abstract class b_2 implements e.a.n.b_2
	{
        public e.a.n.b_2 b(Runnable task) {
            return c(task, 0L, TimeUnit.NANOSECONDS);
        }
        
		public abstract e.a.n.b_2 c(Runnable task, long delayTime, TimeUnit unit);
		
        /**
         * Converts milliseconds, so NANOSECONDS gives ms times 1,000,000 with no finer precision.
         */
        public long a(TimeUnit unit) {
            return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
	}
}
