package app.sync.tasks;

/**
 * Interface definition for callbacks to be invoked by tasks after completing and deciding
 * if operation was successful or not.
 */
public interface FlagListener {
    void onFlag(boolean isValid);
}
