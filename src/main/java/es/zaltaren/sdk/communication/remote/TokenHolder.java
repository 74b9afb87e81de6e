package es.zaltaren.sdk.communication.remote;

/**
 * Who the current token was issued to: the key and its organization.
 */
public final class TokenHolder {
    public final String primaryClaim;
    public final String secondaryClaim;

    public TokenHolder(String primaryClaim, String secondaryClaim) {
        this.primaryClaim = primaryClaim;
        this.secondaryClaim = secondaryClaim;
    }
}
