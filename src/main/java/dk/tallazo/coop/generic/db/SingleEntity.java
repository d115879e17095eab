/*
 * Marks an identifiable entity whose default row id is the constant 1L.
 */
package dk.tallazo.coop.generic.db;

public interface SingleEntity extends Identifiable {
    long DEFAULT_ID = 1L;
}
