/*
 * Declares the ORMLite DAO for recipe energy distribution rows keyed by a Long id, adding nothing
 * beyond the base class constructors.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.recipe.RecipeEnergyDistribution;

import java.sql.SQLException;

public class RecipeEnergyDistributionDao extends BaseDaoImpl<RecipeEnergyDistribution, Long> {

    /**
     * Leaves the connection source unset, so ORMLite needs one supplied and initialize() called
     * before this DAO can run queries.
     */
    protected RecipeEnergyDistributionDao(Class<RecipeEnergyDistribution> dataClass) throws SQLException {
        super(dataClass);
    }

    public RecipeEnergyDistributionDao(ConnectionSource connectionSource,
            Class<RecipeEnergyDistribution> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public RecipeEnergyDistributionDao(ConnectionSource connectionSource,
            DatabaseTableConfig<RecipeEnergyDistribution> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

}
