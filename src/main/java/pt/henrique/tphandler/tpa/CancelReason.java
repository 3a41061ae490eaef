/*
 * Reasons an accepted teleport session is cancelled, each choosing the messages both players
 * receive.
 */
package pt.henrique.tphandler.tpa;

public enum CancelReason {
    REQUESTER_MOVED,
    REQUESTER_CANCELLED,
    TARGET_DENIED,
    TIMEOUT,
    REQUESTER_OFFLINE,
    TARGET_OFFLINE,
    REQUESTER_COMBAT,
    TARGET_COMBAT,
    REQUESTER_DAMAGE
}
