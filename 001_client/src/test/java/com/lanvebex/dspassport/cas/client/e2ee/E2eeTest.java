/*
 * Round-trips a PGT through the client's E2EE path: the test encrypts as the sender would, then
 * parses and decrypts with the JVM's identity key, and checks that a changed or short payload is
 * refused. Both tests use the singleton store, so they share one key pair.
 */
package com.lanvebex.dspassport.cas.client.e2ee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.goterl.lazysodium.LazySodiumJava;
import com.goterl.lazysodium.SodiumJava;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.utils.KeyPair;
import com.lanvebex.dspassport.cas.client.e2ee.libsodium.LazySodiumIdentityStore;
import com.lanvebex.dspassport.cas.client.e2ee.libsodium.LazySodiumIdentityStoreSingleton;
import com.lanvebex.dspassport.cas.client.e2ee.libsodium.LazySodiumSessionCipher;
import com.lanvebex.dspassport.cas.client.e2ee.nacl.NaclCiphertextMessageParser;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class E2eeTest {

    private final LazySodiumJava sodium = new LazySodiumJava(new SodiumJava());

    /** Encrypts as the CAS server does: nonce, ephemeral public key, crypto_box for the identity key. */
    private byte[] encryptFor(LazySodiumIdentityStore store, String text) throws SodiumException {
        KeyPair ephemeral = sodium.cryptoBoxKeypair();
        byte[] nonce = sodium.nonce(24);
        byte[] message = text.getBytes(StandardCharsets.UTF_8);
        // crypto_box output is the message plus a 16-byte tag, which is why box is 16 bytes longer
        // and why decrypt subtracts MACBYTES.
        byte[] box = new byte[message.length + 16];
        sodium.cryptoBoxEasy(box, message, message.length, nonce,
                store.getIdentityKeyPair().getPublicKey().getAsBytes(), ephemeral.getSecretKey().getAsBytes());
        // The layout is the nonce at 0, the ephemeral public key at 24 and the box from 56, the
        // order that parse expects.
        byte[] payload = new byte[24 + 32 + box.length];
        System.arraycopy(nonce, 0, payload, 0, 24);
        System.arraycopy(ephemeral.getPublicKey().getAsBytes(), 0, payload, 24, 32);
        System.arraycopy(box, 0, payload, 56, box.length);
        return payload;
    }

    @Test
    void encryptedPgtIsDecryptedWithTheIdentityKey() throws Exception {
        LazySodiumIdentityStore store = LazySodiumIdentityStoreSingleton.getInstance();
        byte[] payload = encryptFor(store, "PGT-1-abc");
        assertEquals("PGT-1-abc", new LazySodiumSessionCipher(store).decrypt(NaclCiphertextMessageParser.parse(payload)));
    }

    @Test
    void tamperedOrShortPayloadIsRefused() throws Exception {
        LazySodiumIdentityStore store = LazySodiumIdentityStoreSingleton.getInstance();
        byte[] payload = encryptFor(store, "PGT-1-abc");
        // Flipping the low bit of the last byte breaks the tag check, so decrypt throws
        // SodiumException instead of returning altered text.
        payload[payload.length - 1] ^= 1;
        assertThrows(SodiumException.class,
                () -> new LazySodiumSessionCipher(store).decrypt(NaclCiphertextMessageParser.parse(payload)));
        // 71 bytes, one short of the 72-byte minimum, fails in parse before any decryption is
        // tried.
        assertThrows(IllegalArgumentException.class, () -> NaclCiphertextMessageParser.parse(new byte[24 + 32 + 15]));
    }
}
