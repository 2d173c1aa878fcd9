/*
 * Stand-in for the assistant app's binder provider (authority com.iflytek.xiri.open.binder):
 * query registers the uri's pkg and hands out the service binder, plain or in the Parcelable
 * form; delete ends that registration.
 */
package com.iflytek.xiri;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.iflytek.xiri3.open.BinderWrapper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BinderProvider extends ContentProvider {

    private final IBinder mService;

    private final boolean mParcelable;

    private final Set<String> mRegistered = ConcurrentHashMap.newKeySet();

    public BinderProvider(IBinder service, boolean parcelable) {
        mService = service;
        mParcelable = parcelable;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        mRegistered.add(uri.getQueryParameter("pkg"));
        Bundle extras = new Bundle();
        if (mParcelable) {
            extras.putParcelable("binder", new BinderWrapper(mService));
        } else {
            extras.putBinder("binder", mService);
        }
        MatrixCursor cursor = new MatrixCursor(new String[0]);
        cursor.setExtras(extras);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mRegistered.remove(uri.getQueryParameter("pkg")) ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
