/*
 * Three states of an update check: idle, checking, or failed.
 */
package app.update;

public enum CheckState {
    IDLE,
    CHECKING,
    ERROR
}
