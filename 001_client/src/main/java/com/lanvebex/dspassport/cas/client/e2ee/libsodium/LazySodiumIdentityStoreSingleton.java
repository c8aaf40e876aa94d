package com.lanvebex.dspassport.cas.client.e2ee.libsodium;

import com.goterl.lazysodium.LazySodiumJava;
import com.goterl.lazysodium.SodiumJava;
import com.goterl.lazysodium.exceptions.SodiumException;

/**
 * The identity store of this JVM, created once. Loading libsodium through lazysodium and JNA fails with an
 * exception or a linkage error when the native library can't be loaded.
 */
public final class LazySodiumIdentityStoreSingleton {

    private static LazySodiumIdentityStore instance;

    private LazySodiumIdentityStoreSingleton() {
    }

    public static synchronized LazySodiumIdentityStore getInstance() throws SodiumException {
        if (instance == null) {
            instance = new LazySodiumIdentityStore(new LazySodiumJava(new SodiumJava()));
        }
        return instance;
    }
}
