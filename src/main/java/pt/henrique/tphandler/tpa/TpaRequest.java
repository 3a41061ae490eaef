/*
 * Holds one request's sender, target and expiry deadline, computed at creation from the given
 * timeout, plus a flag saying whether the sender paid when sending, which decides whether
 * cancellation or expiry refunds them.
 */
package pt.henrique.tphandler.tpa;

import java.util.UUID;

public class TpaRequest {

    private final UUID senderUuid;
    private final UUID targetUuid;
    private final long createdAt;
    private final long expiresAt;
    private boolean chargedOnRequest;

    public TpaRequest(UUID senderUuid, UUID targetUuid, long timeoutMillis) {
        this.senderUuid = senderUuid;
        this.targetUuid = targetUuid;
        this.createdAt = System.currentTimeMillis();
        this.expiresAt = this.createdAt + timeoutMillis;
        this.chargedOnRequest = false;
    }

    public UUID getSenderUuid() {
        return senderUuid;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isChargedOnRequest() {
        return chargedOnRequest;
    }

    public void setChargedOnRequest(boolean chargedOnRequest) {
        this.chargedOnRequest = chargedOnRequest;
    }

    /**
     * Expiry is strictly after the deadline: with 60000 ms from creation time t, a check at
     * exactly t+60000 still counts as live.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }
}
