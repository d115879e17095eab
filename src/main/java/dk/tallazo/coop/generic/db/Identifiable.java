/*
 * Entity contract for a long local primary key stored in column _ID.
 */
package dk.tallazo.coop.generic.db;

public interface Identifiable {
    long getId();

    void setId(long id);

    String COLUMN_ID = "_ID";

}
