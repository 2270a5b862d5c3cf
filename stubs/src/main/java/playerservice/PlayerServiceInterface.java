package playerservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the client side of the Samsung player's AIDL service interface, which belongs to
 * another app and is not served. Same shape as AIDL output (Stub with asInterface, a Proxy for a
 * remote binder); only the members MusicInterpretationService calls. The descriptor and
 * transaction codes are the stand-in's own, not the player's.
 */
public interface PlayerServiceInterface extends IInterface {
    long getId() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    abstract class PlayerServiceInterfaceStub extends Binder implements PlayerServiceInterface {
        private static final String DESCRIPTOR = "playerservice.PlayerServiceInterface";
        private final String descriptor;
        static final int TRANSACTION_getId = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 1;

        public PlayerServiceInterfaceStub() {
            this(DESCRIPTOR);
        }

        /** For an interface of the same shape under its own descriptor. */
        protected PlayerServiceInterfaceStub(String descriptor) {
            this.descriptor = descriptor;
            attachInterface(this, descriptor);
        }

        /** The local object when the binder is in this process, else a proxy; null for null. */
        public static PlayerServiceInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof PlayerServiceInterface) {
                return (PlayerServiceInterface) local;
            }
            return new Proxy(binder, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_getId || code == TRANSACTION_isPlaying) {
                data.enforceInterface(descriptor);
                reply.writeNoException();
                if (code == TRANSACTION_getId) {
                    reply.writeLong(getId());
                } else {
                    reply.writeInt(isPlaying() ? 1 : 0);
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        protected static class Proxy implements PlayerServiceInterface {
            private final IBinder remote;
            private final String descriptor;

            protected Proxy(IBinder remote, String descriptor) {
                this.remote = remote;
                this.descriptor = descriptor;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public long getId() throws RemoteException {
                Parcel reply = call(TRANSACTION_getId);
                try {
                    return reply.readLong();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                Parcel reply = call(TRANSACTION_isPlaying);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(descriptor);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
