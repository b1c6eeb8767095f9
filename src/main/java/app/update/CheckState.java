package app.update;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Update-check states; unlike DownloadState, there is no completed value.
 */
public enum CheckState {
    IDLE,
    CHECKING,
    ERROR;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
