/*
 * Holds two shared defaults: a settings object built from a SwitchLambda, and a store.
 */
package unnamed;

public abstract class BleConstants {
    public static final DefaultSettings defaultSettings = new DefaultSettings(new SwitchLambda(15, (byte) 0));
    public static final DefaultStore defaultStore = new DefaultStore();
}
