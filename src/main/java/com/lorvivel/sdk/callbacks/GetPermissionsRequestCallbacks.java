package com.lorvivel.sdk.callbacks;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.lorvivel.sdk.object.Permission;

import java.util.List;

/**
 * Binder-side callbacks of an application permissions request, implemented with an anonymous
 * Stub. Every method may throw RemoteException.
 */
public interface GetPermissionsRequestCallbacks extends IInterface {

    void onSuccess(List<Permission> permissions) throws RemoteException;

    void onFailure(Bundle data, int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements GetPermissionsRequestCallbacks {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
