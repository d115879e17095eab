/*
 * Adds an external id, kept in column EXTERNAL_ID, to an identifiable entity.
 */
package dk.tallazo.coop.generic.db;

public interface ExternalIdentifiable extends Identifiable {
    long getExternalId();

    void setExternalId(long externalId);

    String COLUMN_EXTERNAL_ID = "EXTERNAL_ID";
}
