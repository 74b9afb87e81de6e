package tr.gov.dalrolix.konyasehirhastanesi.models.enums;

/**
 * What a stored ResourceEntry points at.
 */
public enum EResourceType {
    POI,
    POICATEGORY
}
