/*
 * TimingSettings whose getters always return the same constants: timeout 300, duration 400, offset
 * 0 and radius 16.
 */
package unnamed;

public final class FixedTimingConfig implements TimingSettings {
    @Override
    public long getTimeoutMillis() {
        return 300L;
    }

    @Override
    public long getDurationMillis() {
        return 400L;
    }

    @Override
    public long getOffsetMillis() {
        return 0L;
    }

    @Override
    public float getRadius() {
        return 16f;
    }
}
