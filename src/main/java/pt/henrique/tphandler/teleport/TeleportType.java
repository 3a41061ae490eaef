/*
 * Teleport kinds; TeleportManager re-reads the target's live location only for TPA.
 */
package pt.henrique.tphandler.teleport;

public enum TeleportType {
    HOME, TPA, DEATHCHEST
}
