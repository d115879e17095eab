/*
 * Sets up and owns the app's SQLite database through OrmLite. initDatabase first deletes a legacy
 * database file, then copies the database from a zip archive in the app assets, but only when no
 * file exists yet at the database path. Once the framework has created an empty database there,
 * the archive is no longer used, and onCreate builds every mapped table through createTables
 * instead. onUpgrade is empty, so a version change leaves the stored schema untouched. dropTables
 * removes the same tables that createTables adds.
 */
package dk.tallazo.coop.generic.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.data.FavoritesList;
import dk.tallazo.coop.generic.data.Price;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ProductCategory;
import dk.tallazo.coop.generic.data.ProductImage;
import dk.tallazo.coop.generic.data.ShoppingList;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.data.ShoppingListToProductMapping;
import dk.tallazo.coop.generic.data.recipe.Recipe;
import dk.tallazo.coop.generic.data.recipe.RecipeCategory;
import dk.tallazo.coop.generic.data.recipe.RecipeEnergyDistribution;
import dk.tallazo.coop.generic.data.recipe.RecipeImage;
import dk.tallazo.coop.generic.data.recipe.RecipeIngredient;
import dk.tallazo.coop.generic.data.recipe.RecipeSubCategory;
import dk.tallazo.coop.generic.data.recipe.RecipeToRecipeSubCategory;
import dk.tallazo.coop.generic.data.recipe.SubRecipe;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p> Database helper class which helps to keep database in consistent state with all it's data structures
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    static final String LOG_TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Passed to the open helper; because onUpgrade does nothing, raising this value changes no
     * tables in an installed database.
     */
    private static final int DATABASE_VERSION = 5;

    private static final String DATABASE_NAME = "coop_app.db";
    @Deprecated
    private static final String OLD_DATABASE_NAME = "opskrieft.db";
    /**
     * Asset path of the archive; only an entry whose name equals DATABASE_NAME is copied out of
     * it.
     */
    private static final String DB_ARCHIVE_NAME = "db/database.zip";

    /**
     * Size of the chunk read from the zip entry and written to the database file on each pass.
     */
    private static final int BUFFER_SIZE = 8192; // 8 Kb

    /**
     * Kept to resolve the database path and to open the assets archive.
     */
    private Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // A failed table creation is logged, not rethrown, so the open continues with whatever
        // tables were made before the failure.
        try {
            createTables(connectionSource);
        } catch (SQLException e) {
            LogWrapper.e(LOG_TAG,"Could not create new tables for database",e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // No migration between versions
    }


    /**
     * Deletes the legacy database before installing from the archive; an IOException from either
     * step is logged and swallowed, so callers get no sign that installation failed.
     */
    public void initDatabase() {
        try {
            deleteLegacyDb();
            installDbFromAssets();
        } catch (IOException e) {
            LogWrapper.e(LOG_TAG, "Database can't be installed.", e);
        }
    }

    /**
     * Extracts the prepackaged database into the app's database folder, creating the folder if
     * needed; an existing database file is never overwritten.
     */
    private void installDbFromAssets() throws IOException {
        File dbFile = mContext.getDatabasePath(DATABASE_NAME);

        // Any file already at this path, even an empty one the framework created, means the
        // archive is skipped.
        if (!dbFile.exists()) {

            File dbFolder = dbFile.getParentFile();
            if (!dbFolder.exists()) {
                dbFolder.mkdirs();
            }

            // Opening the asset throws IOException if the archive is missing, which propagates to
            // initDatabase.
            ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(mContext.getAssets().open(DB_ARCHIVE_NAME)));
            // Looking through the zip-entries to find a given db file

            try {
                ZipEntry entry = zipStream.getNextEntry();

                // The scan goes on after a match, so if two entries share the database name, the
                // later one overwrites the file, since FileOutputStream truncates it.
                while (entry != null) {
                        if (entry.getName().equals(DATABASE_NAME)) {

                            // Transferring database content from zip into final db
                            OutputStream os = new FileOutputStream(dbFile);
                            boolean copied = false;

                            try {
                                byte[] buffer = new byte[BUFFER_SIZE];
                                int rcount;
                                // The zip stream returns -1 at the end of the current entry, so
                                // only that entry's bytes are copied.
                                while ((rcount = zipStream.read(buffer)) != -1) {
                                    os.write(buffer, 0, rcount);
                                }
                                copied = true;
                            } finally {
                                os.close();
                                if (!copied) {
                                    // A partial copy must not be taken for an installed database.
                                    dbFile.delete();
                                }
                            }
                        }

                        entry = zipStream.getNextEntry();
                }
            } finally {
                // Runs in finally so the asset stream is released even when copying throws.
                zipStream.close(); // We don't need the stream anymore
            }
        }
    }

    /**
     * Removes the database stored under the old name, if one exists.
     */
    private void deleteLegacyDb(){
        File oldDatabase = mContext.getDatabasePath(OLD_DATABASE_NAME);
        if(oldDatabase.exists()){
            mContext.deleteDatabase(OLD_DATABASE_NAME);
        }
    }

    /**
     * <p> Creates all table structures
     *
     * @param connectionSource - source for a creating connection to database
     * @throws SQLException
     */
    void createTables(ConnectionSource connectionSource) throws SQLException {
        // Recipe tables
        TableUtils.createTable(connectionSource, RecipeIngredient.class);
        // createTable fails when a table already exists, and the thrown exception stops all the
        // calls after it.
        TableUtils.createTable(connectionSource, SubRecipe.class);
        TableUtils.createTable(connectionSource, RecipeEnergyDistribution.class);
        TableUtils.createTable(connectionSource, RecipeSubCategory.class);
        TableUtils.createTable(connectionSource, RecipeCategory.class);
        TableUtils.createTable(connectionSource, RecipeImage.class);
        TableUtils.createTable(connectionSource, Recipe.class);
        TableUtils.createTable(connectionSource, RecipeToRecipeSubCategory.class);
        // Product tables
        TableUtils.createTable(connectionSource, Product.class);
        TableUtils.createTable(connectionSource, Price.class);
        TableUtils.createTable(connectionSource, ProductCategory.class);
        TableUtils.createTable(connectionSource, ProductImage.class);
        // Favorites list
        TableUtils.createTable(connectionSource, FavoritesList.class);
        // Shopping list
        TableUtils.createTable(connectionSource, ShoppingList.class);
        TableUtils.createTable(connectionSource, ShoppingListItem.class);
        TableUtils.createTable(connectionSource, ShoppingListToProductMapping.class);
    }

    /**
     * <p> Removes all table structures
     *
     * @param connectionSource - source for a creating connection to database
     * @throws SQLException
     */
    void dropTables(ConnectionSource connectionSource) throws SQLException {
        // Recipe tables
        TableUtils.dropTable(connectionSource, RecipeIngredient.class, true);
        // The true flag makes dropTable ignore errors, so a missing table does not stop the
        // remaining drops.
        TableUtils.dropTable(connectionSource, SubRecipe.class, true);
        TableUtils.dropTable(connectionSource, RecipeEnergyDistribution.class, true);
        TableUtils.dropTable(connectionSource, RecipeSubCategory.class, true);
        TableUtils.dropTable(connectionSource, RecipeCategory.class, true);
        TableUtils.dropTable(connectionSource, RecipeImage.class, true);
        TableUtils.dropTable(connectionSource, Recipe.class, true);
        TableUtils.dropTable(connectionSource, RecipeToRecipeSubCategory.class, true);
        // Product tables
        TableUtils.dropTable(connectionSource, Product.class, true);
        TableUtils.dropTable(connectionSource, Price.class, true);
        TableUtils.dropTable(connectionSource, ProductCategory.class, true);
        TableUtils.dropTable(connectionSource, ProductImage.class, true);
        // Favorites list
        TableUtils.dropTable(connectionSource, FavoritesList.class, true);
        // Shopping list
        TableUtils.dropTable(connectionSource, ShoppingList.class, true);
        TableUtils.dropTable(connectionSource, ShoppingListItem.class, true);
        TableUtils.dropTable(connectionSource, ShoppingListToProductMapping.class, true);
    }
}
