/*
 * Defines a Binder IPC contract through which a caller can ask a process manager to exit, to hand
 * back a binder for a named component, or to start a remote process from a command list,
 * environment map and working directory. On the serving side, Stub decodes each incoming
 * transaction and calls the matching abstract method. On the calling side, Proxy encodes the same
 * arguments in the same order, so the write and read sequences of both classes must stay matched
 * field for field. _Parcel supplies the null-flagged encoding for typed objects, and Default is a
 * no-op implementation.
 */
package com.quararex.app_process;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

public interface IProcessManager extends IInterface {
    String DESCRIPTOR = "com.quararex.app_process.IProcessManager";

    void exit(int code) throws RemoteException;

    ParcelableBinder serviceBinder(ComponentName name) throws RemoteException;

    IRemoteProcess remoteProcess(List<String> cmdList, Map<String, String> env, String directory) throws RemoteException;

    abstract class Stub extends Binder implements IProcessManager {
        /**
         * Proxy sends these codes and Stub switches on them, so both sides must agree; changing a
         * value on one side only routes calls to the wrong case or to super.onTransact.
         */
        static final int TRANSACTION_exit = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_remoteProcess = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_serviceBinder = (IBinder.FIRST_CALL_TRANSACTION + 4);

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IProcessManager asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // A binder owned by this process yields the Stub itself, so calls skip parceling; any
            // other binder is wrapped in a Proxy that transacts across processes.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IProcessManager)
                return (IProcessManager) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user call codes carry the interface token written by writeInterfaceToken;
            // system codes such as INTERFACE_TRANSACTION are answered without that check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
                data.enforceInterface(descriptor);
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_exit: {
                    int _arg0;
                    _arg0 = data.readInt();
                    this.exit(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_remoteProcess: {
                    List<String> _arg0;
                    _arg0 = data.createStringArrayList();
                    // The environment arrives as a count followed by that many key and value
                    // string pairs, with -1 standing for a null map; for example, {A=1} is read as
                    // 1, "A", "1".
                    int size = data.readInt();
                    Map<String, String> _arg1 = size < 0 ? null : new HashMap<>();
                    // With a count of -1, IntStream.range(0, -1) is empty, so the lambda never
                    // dereferences the null map.
                    IntStream.range(0, size).forEach(i -> {
                        String k = data.readString();
                        String v = data.readString();
                        _arg1.put(k, v);
                    });
                    String _arg2 = data.readString();
                    IRemoteProcess _result = this.remoteProcess(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The result's binder is sent as a strong reference, and Proxy turns it back
                    // into an IRemoteProcess with asInterface.
                    reply.writeStrongInterface(_result);
                    break;
                }
                case TRANSACTION_serviceBinder: {
                    ComponentName _arg0 = _Parcel.readTypedObject(data, ComponentName.CREATOR);
                    ParcelableBinder _result = this.serviceBinder(_arg0);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                default: {
                    // Unknown codes are passed to Binder's default handling, which decides the
                    // return value.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        private static class Proxy implements IProcessManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void exit(int code) throws RemoteException {
                // Both parcels come from the shared pool, and the finally block returns them even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    this.mRemote.transact(TRANSACTION_exit, _data, _reply, 0);
                    // Rethrows on the client any exception the server recorded in the reply in
                    // place of writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IRemoteProcess remoteProcess(List<String> cmdList, Map<String, String> env, String directory) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IRemoteProcess _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(cmdList);
                    // Must mirror the Stub decoding order exactly: the command list, then the
                    // count or -1, then the pairs, then the directory.
                    if (env == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(env.size());
                        env.forEach((k, v) -> {
                            _data.writeString(k);
                            _data.writeString(v);
                        });
                    }
                    _data.writeString(directory);
                    this.mRemote.transact(TRANSACTION_remoteProcess, _data, _reply, 0);
                    _reply.readException();
                    // A null binder in the reply makes asInterface return null, so callers can
                    // receive a null process.
                    _result = IRemoteProcess.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public ParcelableBinder serviceBinder(ComponentName componentName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ParcelableBinder _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, componentName, 0);
                    this.mRemote.transact(TRANSACTION_serviceBinder, _data, _reply, 0);
                    _reply.readException();
                    // Reads the 0 or 1 presence flag first, so a null result sent by the server
                    // comes back as null.
                    _result = _Parcel.readTypedObject(_reply, ParcelableBinder.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * A typed object is written as an int flag followed by the object's own fields: 1 for a
     * present object, 0 for null. On reading, any nonzero flag counts as present.
     */
    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    /**
     * Every method returns null or does nothing, including asBinder, so this implementation has no
     * binder that could be sent to another process.
     */
    class Default implements IProcessManager {
        @Override
        public ParcelableBinder serviceBinder(ComponentName name) throws RemoteException {
            return null;
        }

        @Override
        public IRemoteProcess remoteProcess(List<String> cmdList, Map<String, String> env, String directory) throws RemoteException {
            return null;
        }

        @Override
        public void exit(int code) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
