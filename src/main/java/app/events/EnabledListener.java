package app.events;

/**
 * Callback interface receiving an enabled flag.
 */
public interface EnabledListener {
    void onEnabledChanged(boolean enabled);
}
