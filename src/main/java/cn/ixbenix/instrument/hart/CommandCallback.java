package cn.ixbenix.instrument.hart;

/**
 * Told of every command the main menu completes. A returned command of 0 or more is sent next.
 */
public interface CommandCallback {

    /**
     * The instrument answered the command without an error code.
     */
    int onStatus(int command);

    /**
     * The command failed: an error code, no reply in time, or no request for it.
     */
    default int onFailure(int command) {
        return -1;
    }
}
