/*
 * Names the stages of a teleport request, which TpaSession starts at PENDING.
 */
package pt.henrique.tphandler.tpa;

public enum TpaState {
    PENDING,
    ACCEPT_COUNTDOWN,
    WARMUP,
    TELEPORTING,
    CANCELLED,
    COMPLETED
}
