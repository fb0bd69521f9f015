/*
 * Builds and runs one CursorLoader query against the app's content provider through a support
 * LoaderManager and caches the resulting cursor. A caller sets paths, query parameters, a
 * projection and equality filters, then calls load with a callback. These settings are read only
 * in onCreateLoader, so a change takes effect on the next load, which restarts the loader.
 * onLoadFinished stores the cursor, clears the loading flag and calls back. The URI is the
 * provider's content URI, then the mobsite_id resource, then the encoded paths, the
 * encoded-as-needed paths and every parameter.
 */
package com.ixsatra.allafrica.android.subsectionlist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.contentprovider.AllAfricaContentProvider;

import java.util.HashMap;

public class ZensaDexQuery implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context mContext;
    /**
     * The loader id within mLoaderManager; two queries with the same id on one manager drive the
     * same loader.
     */
    private int mId;
    private LoaderManager mLoaderManager;
    private HashMap<String, String> mSelectionMap;
    private Bundle mQueryParams;
    private String[] mPaths;
    private String[] mEncodedPaths;
    private Cursor mCachedResult;
    private QueryCallback mCallback;
    private boolean mIsLoading;
    private String[] mSelect;

    public void setmSelect(String[] select) {
        mSelect = select;
    }

    public Bundle getmQueryParams() {
        return mQueryParams;
    }

    public void setmQueryParams(Bundle mQueryParams) {
        this.mQueryParams = mQueryParams;
    }

    public void setmEncodedPaths(String[] encodedPaths) {
        this.mEncodedPaths = encodedPaths;
    }

    public boolean ismIsLoading() {
        return mIsLoading;
    }

    public Cursor getmCachedResult() {
        return mCachedResult;
    }

    public ZensaDexQuery(int id, LoaderManager lm, Context context) {
        mLoaderManager = lm;
        mId = id;
        mContext = context;
    }

    public void whereEquals(String key, String value) {
        if (mSelectionMap == null) {
            mSelectionMap = new HashMap<String, String>();
        }
        mSelectionMap.put(key, value);
    }

    /**
     * Replaces any earlier array rather than adding to it. Each element goes through appendPath,
     * which encodes it, unlike mEncodedPaths.
     */
    public void appendPath(String[] paths) {
        mPaths = paths;
    }

    public interface QueryCallback {
        void onLoad();
    }

    /**
     * The cached cursor is cleared first, so getCount returns 0 until the new result arrives. The
     * first call for an id initialises the loader and later calls restart it, which makes it read
     * the current settings.
     */
    public void load(QueryCallback callback) {
        mCallback = callback;
        mCachedResult = null;
        Loader cachedLoader = mLoaderManager.getLoader(mId);
        if (cachedLoader == null) {
            mLoaderManager.initLoader(mId, null, this);
        } else {
            mLoaderManager.restartLoader(mId, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri.Builder builder = AllAfricaContentProvider
                .getContentUri(
                        mContext.getResources().getString(
                                R.string.provider)).buildUpon();
        // For example, mobsite_id 3 and the path "sections/42/contents/" give a URI ending in
        // /3/sections/42/contents/, followed by any query parameters.
        builder.appendEncodedPath(mContext.getResources().getInteger(
                R.integer.mobsite_id) + "/");
        if (mEncodedPaths != null) {
            for (int i = 0; i < mEncodedPaths.length; i++) {
                builder.appendEncodedPath(mEncodedPaths[i]);
            }
        }
        if (mPaths != null) {
            for (int i = 0; i < mPaths.length; i++) {
                builder.appendPath(mPaths[i]);
            }
        }
        if (mQueryParams != null) {
            for (String key : mQueryParams.keySet()) {
                // Each value is read with getString, so callers store the parameters as strings.
                builder.appendQueryParameter(key, mQueryParams.getString(key));
            }
        }
        String selection = null;
        String[] selectionArgs = null;
        // Conditions are joined with AND, so a row must match them all. values() follows the same order as keySet() on this
        // unchanged HashMap, so each "?" lines up with its key. Repeating a key replaces its
        // value.
        if (mSelectionMap != null) {
            for (String key : mSelectionMap.keySet()) {
                if (selection == null) {
                    selection = key + "=?";
                } else {
                    selection = selection + " AND " + key + "=?";
                }
            }
            selectionArgs = mSelectionMap.values().toArray(
                    new String[mSelectionMap.size()]);
        }

        CursorLoader cursorLoader = new CursorLoader(mContext, builder.build(),
                mSelect, selection, selectionArgs, null);
        // Set when the loader is created and cleared only in onLoadFinished.
        mIsLoading = true;
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mIsLoading = false;
        mCachedResult = cursor;
        if (mCallback != null) {
            mCallback.onLoad();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // mIsLoading is left as it was.
        mCachedResult = null;
    }

    /**
     * 0 while no cursor is cached.
     */
    public int getCount() {
        return mCachedResult == null ? 0 : mCachedResult.getCount();
    }

    /**
     * Clears the callback and references, so a load that finishes later updates nothing outside
     * this object.
     */
    public void destroy() {
        mCachedResult = null;
        mCallback = null;
        mContext = null;
        mLoaderManager = null;
        mPaths = null;
        mEncodedPaths = null;
    }

}
