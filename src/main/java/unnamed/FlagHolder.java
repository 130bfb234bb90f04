/*
 * Keeps a set of bit flags in an AtomicInteger. hasFlag is true when any bit of the mask is set.
 * addFlag retries compare-and-set, so flags added at the same time from other threads are not
 * lost.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class FlagHolder implements FlagSource {
    public final AtomicInteger flags = new AtomicInteger(0);

    public boolean hasFlag(int flag) {
        return (this.flags.get() & flag) != 0;
    }

    public void addFlag(int flag) {
        while (true) {
            int value = this.flags.get();
            if ((value & flag) != 0) {
                return;
            }
            if (this.flags.compareAndSet(value, value | flag)) {
                return;
            }
        }
    }
}
