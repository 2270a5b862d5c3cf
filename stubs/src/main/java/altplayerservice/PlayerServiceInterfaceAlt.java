package altplayerservice;

import android.os.IBinder;
import android.os.IInterface;

import playerservice.PlayerServiceInterface;

/**
 * Stand-in for the client side of the AOSP player's AIDL service interface, which belongs to
 * another app and is not served. It has the Samsung player's shape (see PlayerServiceInterface),
 * under its own descriptor; only the members MusicInterpretationService calls. The descriptor
 * and transaction codes are the stand-in's own, not the player's.
 */
public interface PlayerServiceInterfaceAlt extends PlayerServiceInterface {

    abstract class PlayerServiceInterfaceAltStub extends PlayerServiceInterfaceStub implements PlayerServiceInterfaceAlt {
        private static final String DESCRIPTOR = "altplayerservice.PlayerServiceInterfaceAlt";

        public PlayerServiceInterfaceAltStub() {
            super(DESCRIPTOR);
        }

        /** The local object when the binder is in this process, else a proxy; null for null. */
        public static PlayerServiceInterfaceAlt asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof PlayerServiceInterfaceAlt) {
                return (PlayerServiceInterfaceAlt) local;
            }
            return new AltProxy(binder);
        }

        private static class AltProxy extends Proxy implements PlayerServiceInterfaceAlt {
            AltProxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }
        }
    }
}
