package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public final class AtomicIntHolder extends AtomicInteger {
    public AtomicIntHolder(int value) {
        super(value);
    }
}
