/*
 * Holds an organization's identifier and name in final fields set once by the constructor.
 */
package es.zaltaren.sdk.communication.remote;

/**
 * The organization the credentials belong to.
 */
public class OrganizationDetails {
    public final String identifier;
    public final String name;

    public OrganizationDetails(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }
}
