/*
 * Stand-in for the binder interface of the task-manager service (bound with action
 * com.sec.android.app.controlpanel.service.REMOTE_SERVICE). Only the members the widget calls are
 * here; Stub hands a local implementation back through asInterface.
 */
package com.sec.android.app.controlpanel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITaskManagerService extends IInterface {
    void killAll() throws RemoteException;

    void killPackage(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements ITaskManagerService {
        private static final String DESCRIPTOR =
                "com.sec.android.app.controlpanel.service.ITaskManagerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITaskManagerService asInterface(IBinder binder) {
            return binder == null ? null
                    : (ITaskManagerService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
