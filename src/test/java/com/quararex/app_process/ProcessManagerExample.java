package com.quararex.app_process;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example, not a test: the helper's side extends IProcessManager.Stub, and the app reaches it
 * through the Proxy as it would from another process. Run with
 * {@code mvn -q test -Dtest=ProcessManagerExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessManagerExample {
    /** The helper process's side of the contract. */
    static class Helper extends IProcessManager.Stub {
        final Binder service = new Binder();
        Process started;

        @Override
        public void exit(int code) {
            System.out.println("helper: exit(" + code + ")");
        }

        @Override
        public ParcelableBinder serviceBinder(ComponentName name) {
            System.out.println("helper: serviceBinder(" + name.flattenToShortString() + ")");
            return new ParcelableBinder(service);
        }

        @Override
        public IRemoteProcess remoteProcess(List<String> cmdList, Map<String, String> env, String directory) {
            ProcessBuilder builder = new ProcessBuilder(cmdList).inheritIO();
            if (directory != null)
                builder.directory(new File(directory));
            if (env != null) {
                builder.environment().clear();
                builder.environment().putAll(env);
            }
            try {
                started = builder.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new IRemoteProcess.Stub() {};
        }
    }

    @Test
    public void run() throws Exception {
        Helper helper = new Helper();
        // What the app holds: a binder that forwards calls to the helper and hands out no local
        // interface, so asInterface gives the Proxy.
        IBinder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return helper.transact(code, data, reply, flags);
            }
        };
        IProcessManager app = IProcessManager.Stub.asInterface(binder);

        Map<String, String> env = new HashMap<>();
        env.put("PATH", "/usr/bin:/bin");
        env.put("GREETING", "hello");
        IRemoteProcess process = app.remoteProcess(
                Arrays.asList("sh", "-c", "echo \"$GREETING from $(pwd)\""), env, "/tmp");
        System.out.println("app: remoteProcess gave a live binder: " + process.asBinder().isBinderAlive());
        System.out.println("helper: the command exited with " + helper.started.waitFor());

        ParcelableBinder service = app.serviceBinder(new ComponentName("com.example", "com.example.Service"));
        System.out.println("app: serviceBinder gave the service's binder: " + (service.getBinder() == helper.service));

        app.exit(0);
    }
}
