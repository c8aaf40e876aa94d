package com.lanvebex.dspassport.cas.client.e2ee.libsodium;

import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.interfaces.Box;
import com.lanvebex.dspassport.cas.client.e2ee.nacl.NaclCiphertextMessage;

import java.nio.charset.StandardCharsets;

/**
 * Opens crypto_box messages sent to the identity key pair of a store.
 */
public class LazySodiumSessionCipher {

    private final LazySodiumIdentityStore store;

    public LazySodiumSessionCipher(final LazySodiumIdentityStore store) {
        this.store = store;
    }

    /**
     * @return the UTF-8 text of the message
     * @throws SodiumException when the message does not authenticate
     */
    public String decrypt(final NaclCiphertextMessage message) throws SodiumException {
        final byte[] ciphertext = message.getCiphertext();
        final byte[] plaintext = new byte[ciphertext.length - Box.MACBYTES];
        final boolean opened = this.store.getLazySodium().cryptoBoxOpenEasy(plaintext, ciphertext, ciphertext.length,
                message.getNonce(), message.getSenderPublicKey(),
                this.store.getIdentityKeyPair().getSecretKey().getAsBytes());
        if (!opened) {
            throw new SodiumException("The message could not be decrypted or authenticated.");
        }
        return new String(plaintext, StandardCharsets.UTF_8);
    }
}
