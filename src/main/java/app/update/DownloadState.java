package app.update;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Download progress states; DONE and ERROR are separate outcomes.
 */
public enum DownloadState {
    IDLE,
    DOWNLOADING,
    DONE,
    ERROR;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
