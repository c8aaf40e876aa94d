package com.lanvebex.dspassport.cas.client.e2ee.nacl;

/**
 * A crypto_box message: the nonce, the public key of its sender and the ciphertext.
 */
public class NaclCiphertextMessage {

    private final byte[] nonce;

    private final byte[] senderPublicKey;

    private final byte[] ciphertext;

    public NaclCiphertextMessage(final byte[] nonce, final byte[] senderPublicKey, final byte[] ciphertext) {
        this.nonce = nonce;
        this.senderPublicKey = senderPublicKey;
        this.ciphertext = ciphertext;
    }

    public byte[] getNonce() {
        return this.nonce;
    }

    public byte[] getSenderPublicKey() {
        return this.senderPublicKey;
    }

    public byte[] getCiphertext() {
        return this.ciphertext;
    }
}
