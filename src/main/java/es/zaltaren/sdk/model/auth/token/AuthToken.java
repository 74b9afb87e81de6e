package es.zaltaren.sdk.model.auth.token;

/**
 * The claims of a session token: who it was issued to, for which organization, and when it
 * expires (seconds since the epoch).
 */
public class AuthToken {
    public final String primaryClaim;
    public final String secondaryClaim;
    public final long expiration;

    public AuthToken(String primaryClaim, String secondaryClaim, long expiration) {
        this.primaryClaim = primaryClaim;
        this.secondaryClaim = secondaryClaim;
        this.expiration = expiration;
    }
}
