/*
 * Splits a decoded payload into a NaclCiphertextMessage, copying each of its three ranges so that
 * the message shares no array with the input.
 */
package com.lanvebex.dspassport.cas.client.e2ee.nacl;

import java.util.Arrays;

import com.goterl.lazysodium.interfaces.Box;

/**
 * Splits a decoded E2EE payload: nonce (24 bytes), sender public key (32 bytes), then the crypto_box ciphertext.
 */
public final class NaclCiphertextMessageParser {

    private NaclCiphertextMessageParser() {
    }

    public static NaclCiphertextMessage parse(final byte[] data) {
        final int keyEnd = Box.NONCEBYTES + Box.PUBLICKEYBYTES;
        // With libsodium's 24-byte nonce, 32-byte key and 16-byte tag, keyEnd is 56 and a payload
        // needs at least 72 bytes; a 72-byte payload yields an empty plaintext.
        if (data == null || data.length < keyEnd + Box.MACBYTES) {
            throw new IllegalArgumentException("The payload is too short to hold a nonce, a public key and a ciphertext.");
        }
        return new NaclCiphertextMessage(Arrays.copyOfRange(data, 0, Box.NONCEBYTES),
                Arrays.copyOfRange(data, Box.NONCEBYTES, keyEnd), Arrays.copyOfRange(data, keyEnd, data.length));
    }
}
