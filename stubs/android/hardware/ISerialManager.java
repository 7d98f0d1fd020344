/*
 * Stand-in for the POS terminal's own android.hardware.ISerialManager, which no registry serves:
 * only what the SDK calls. Under Robolectric it replaces android-all's copy (see pom.xml and
 * src/test/resources/robolectric-deps.properties); it is not part of the SDK's jar.
 */
package android.hardware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISerialManager extends IInterface {
    /** Fills buf with up to len bytes that the device of this type sent; returns the count. */
    int read_data(byte[] buf, int len, byte type) throws RemoteException;

    abstract class Stub extends Binder implements ISerialManager {
        private static final String DESCRIPTOR = "android.hardware.ISerialManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The binder's local interface; null for null. */
        public static ISerialManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process gives null here, whereas an AIDL-generated Stub would
            // wrap it in a Proxy.
            return (ISerialManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
