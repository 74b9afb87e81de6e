package tr.gov.dalrolix.konyasehirhastanesi.models.enums;

/**
 * The pharmacy category sent to the LocationBox service: all pharmacies or those on duty.
 */
public enum EPharmacyCategory {
    ECZANE,
    PHARMACYONDUTY
}
