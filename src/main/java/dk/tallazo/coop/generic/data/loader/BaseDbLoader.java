/*
 * Base for database loaders: the final no-argument loadInBackground fetches the application's
 * database helper and hands it to the subclass hook, while the setters store paging and sort
 * options that subclasses read when building their queries.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.async.BaseAsyncTaskLoader;

public abstract class BaseDbLoader<T> extends BaseAsyncTaskLoader<T> {

    /**
     * -1 means unset; subclasses apply limit and offset only when positive.
     */
    long mOffset = -1;
    long mLimit = -1;
    String mOrderByColumn;
    boolean mAscending;

    public BaseDbLoader(final Context context) {

        super(context);
    }

    @Override
    public final T loadInBackground() {

        return loadInBackground(CoopApplication.getInstance().getDatabaseHelper());
    }

    protected abstract T loadInBackground(OrmLiteSqliteOpenHelper dbHelper);

    public void setLimit(final long limit) {

        mLimit = limit;
    }

    public void setOffset(final long offset) {

        mOffset = offset;
    }

    public void setOrderBy(final String columnName, final boolean ascending) {

        mOrderByColumn = columnName;
        mAscending = ascending;
    }
}
