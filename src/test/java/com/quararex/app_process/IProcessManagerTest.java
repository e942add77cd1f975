/*
 * Tests IProcessManager's Stub, Proxy and Default by reaching a Helper stub only through a plain
 * Binder, so each call is parceled by the Proxy and unpacked by the Stub's onTransact. Helper
 * stores every argument it receives in fields, and each test compares those fields and the
 * returned values with what the app side sent. The wrapping binder writes any RuntimeException
 * thrown by the helper into the reply, so the test can see it rethrown at the caller. Robolectric
 * supplies Parcel and Binder on the JVM.
 */
package com.quararex.app_process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IProcessManagerTest {
    /** The helper's side: records what arrives and answers with its own objects. */
    private static class Helper extends IProcessManager.Stub {
        /**
         * A fixed object that remoteProcess hands back, so a test can assertSame on what arrives
         * at the app side.
         */
        final IRemoteProcess process = new IRemoteProcess.Stub() {};
        final Binder service = new Binder();
        /**
         * Boxed so that null means exit never stored a code, which the exception test relies on.
         */
        Integer exitCode;
        ComponentName name;
        List<String> cmdList;
        Map<String, String> env;
        String directory;

        @Override
        public void exit(int code) {
            // Negative codes throw, so a test can watch a helper-side exception travel back
            // through the reply.
            if (code < 0)
                throw new IllegalStateException("bad code " + code);
            exitCode = code;
        }

        @Override
        public ParcelableBinder serviceBinder(ComponentName name) {
            this.name = name;
            // A null name yields a null result, so a test can check that null survives the reply.
            return name == null ? null : new ParcelableBinder(service);
        }

        @Override
        public IRemoteProcess remoteProcess(List<String> cmdList, Map<String, String> env, String directory) {
            this.cmdList = cmdList;
            this.env = env;
            this.directory = directory;
            return process;
        }
    }

    private final Helper helper = new Helper();

    /**
     * The helper as an app in another process sees it: a binder that hands out no local
     * interface and, like the driver, sends the helper's exceptions back in the reply.
     */
    private final IBinder remote = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            try {
                return helper.transact(code, data, reply, flags);
            } catch (RuntimeException e) {
                // Rewinds the reply so the exception is written from the start, where the caller
                // reads it.
                reply.setDataPosition(0);
                reply.writeException(e);
                return true;
            }
        }
    };

    /**
     * remote attaches no interface, so queryLocalInterface finds nothing and this is the Proxy.
     */
    private final IProcessManager app = IProcessManager.Stub.asInterface(remote);

    @Test
    public void asInterfaceGivesNullTheLocalStubOrAProxy() {
        assertNull(IProcessManager.Stub.asInterface(null));
        assertSame(helper, IProcessManager.Stub.asInterface(helper));
        assertNotSame(helper, app);
        assertSame(remote, app.asBinder());
    }

    @Test
    public void exitDeliversItsCode() throws RemoteException {
        app.exit(3);
        assertEquals(Integer.valueOf(3), helper.exitCode);
    }

    @Test
    public void helperExceptionReachesTheCaller() {
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> app.exit(-1));
        assertEquals("bad code -1", e.getMessage());
        // Still null, which shows the throw came before the field was set.
        assertNull(helper.exitCode);
    }

    @Test
    public void serviceBinderCarriesTheNameAndTheHelpersBinder() throws RemoteException {
        ComponentName name = new ComponentName("com.example", "com.example.Service");
        ParcelableBinder result = app.serviceBinder(name);
        assertEquals(name, helper.name);
        assertSame(helper.service, result.getBinder());

        // The helper returned null, and null arrives rather than a wrapper holding a null binder.
        assertNull(app.serviceBinder(null));
        assertNull(helper.name);
    }

    @Test
    public void remoteProcessDeliversCommandEnvAndDirectory() throws RemoteException {
        Map<String, String> env = new HashMap<>();
        env.put("PATH", "/system/bin");
        env.put("HOME", "/data");
        // An empty value checks that entries with empty strings are kept.
        env.put("EMPTY", "");
        IRemoteProcess process = app.remoteProcess(Arrays.asList("sh", "-c", "id"), env, "/data/local");
        assertEquals(Arrays.asList("sh", "-c", "id"), helper.cmdList);
        assertEquals(env, helper.env);
        assertEquals("/data/local", helper.directory);
        assertSame(helper.process, process);
    }

    @Test
    public void remoteProcessKeepsNullAndEmptyEnvApart() throws RemoteException {
        // A null env and a null directory must arrive as null.
        app.remoteProcess(Arrays.asList("id"), null, null);
        assertNull(helper.env);
        assertNull(helper.directory);
        // An empty map must arrive as an empty map, not as null.
        app.remoteProcess(Arrays.asList("id"), new HashMap<>(), "/");
        assertEquals(new HashMap<>(), helper.env);
    }

    @Test
    public void descriptorQueryAnswersTheInterface() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // INTERFACE_TRANSACTION asks a binder for its descriptor, which comes back as a string
            // in the reply.
            remote.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
            assertEquals(IProcessManager.DESCRIPTOR, reply.readString());
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Test
    public void defaultDoesNothingAndReturnsNull() throws RemoteException {
        // Default implements every method as a no-op returning null, including asBinder.
        IProcessManager.Default none = new IProcessManager.Default();
        none.exit(1);
        assertNull(none.serviceBinder(null));
        assertNull(none.remoteProcess(Arrays.asList("id"), null, null));
        assertNull(none.asBinder());
    }
}
