package e.a;

public abstract class d_2 {

    // buffer size, overridable through the rx2.buffer-size system property
    static final int a_4;

    public static int b(){
        return a_4;
    }

    public final d_2 c() {
        // Uses the default buffer size, bounded, with errors delayed.
        return d(b(), false, true);
    }

    public final d_2 d(int bufferSize, boolean unbounded, boolean delayError) {
        e.a.p.b.b_2.d(bufferSize, "bufferSize");
        return e.a.r.a.k(new e.a.p.e.a.c_2<>(this, bufferSize, delayError, unbounded, e.a.p.b.a.b));
    }

    public final d_2 e(){
        return e.a.r.a.k(new e.a.p.e.a.d_2<>(this));
    }

    public final d_2 f(){
        return e.a.r.a.k(new e.a.p.e.a.f_2<>(this));
    }


    static {
        // Values below 1 are raised to 1, so 0 or -5 give 1. If the property is unset, the size is
        // 128.
        a_4 = Math.max(1, Integer.getInteger("rx2.buffer-size", 128));
    }

}
