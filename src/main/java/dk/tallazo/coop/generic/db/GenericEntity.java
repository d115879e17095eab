package dk.tallazo.coop.generic.db;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base of the entities whose local key is a generated id in column _ID. The id of an object passed
 * to create is ignored and replaced by the one the database generates, so a reset value such as -1
 * is never stored, and the first row of an empty table gets 1 (SingleEntity.DEFAULT_ID).
 */
public abstract class GenericEntity implements Identifiable {

    @DatabaseField(generatedId = true, columnName = COLUMN_ID)
    private long id;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }
}
