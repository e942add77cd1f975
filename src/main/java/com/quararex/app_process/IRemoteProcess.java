package com.quararex.app_process;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder handle to a process that the helper started for IProcessManager.remoteProcess.
 */
public interface IRemoteProcess extends IInterface {
    String DESCRIPTOR = "com.quararex.app_process.IRemoteProcess";

    abstract class Stub extends Binder implements IRemoteProcess {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object itself when the binder lives in this process; null input
         * yields null.
         */
        public static IRemoteProcess asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteProcess)
                return (IRemoteProcess) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IRemoteProcess {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
