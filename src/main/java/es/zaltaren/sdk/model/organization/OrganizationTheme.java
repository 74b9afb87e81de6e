/*
 * An immutable theme record: two colour strings and a logo URL, stored and returned as given.
 */
package es.zaltaren.sdk.model.organization;

/**
 * The colours and logo the organization chose for its apps.
 */
public class OrganizationTheme {
    private final String primaryColor;
    private final String secondaryColor;
    private final String logoUrl;

    /**
     * The values are not checked, so any colour format or URL text passes through unchanged.
     */
    public OrganizationTheme(String primaryColor, String secondaryColor, String logoUrl) {
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.logoUrl = logoUrl;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
