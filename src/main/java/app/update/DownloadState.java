/*
 * Four stages of an update download: idle, downloading, done or failed.
 */
package app.update;

public enum DownloadState {
    IDLE,
    DOWNLOADING,
    DONE,
    ERROR
}
