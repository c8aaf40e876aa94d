package com.lanvebex.dspassport.cas.client.e2ee.libsodium;

import com.goterl.lazysodium.LazySodiumJava;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.utils.KeyPair;

/**
 * Holds the identity key pair (crypto_box) of this JVM: the CAS server encrypts the PGT for its public key.
 */
public class LazySodiumIdentityStore {

    private final LazySodiumJava lazySodium;

    private final KeyPair identityKeyPair;

    public LazySodiumIdentityStore(final LazySodiumJava lazySodium) throws SodiumException {
        this.lazySodium = lazySodium;
        this.identityKeyPair = lazySodium.cryptoBoxKeypair();
    }

    public KeyPair getIdentityKeyPair() {
        return this.identityKeyPair;
    }

    LazySodiumJava getLazySodium() {
        return this.lazySodium;
    }
}
