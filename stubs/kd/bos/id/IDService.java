// Stand-in for the host platform: hands out increasing long ids, starting from the clock.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class IDService {

    private static final IDService INSTANCE = new IDService();
    private final AtomicLong last = new AtomicLong(System.currentTimeMillis() << 12);

    private IDService() {
    }

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return last.incrementAndGet();
    }
}
