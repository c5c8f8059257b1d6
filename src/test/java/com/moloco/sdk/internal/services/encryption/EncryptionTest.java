/*
 * Exercises the encryption API reached through a.a.a() with JUnit assertions on a fixed sample
 * text. The first test compares the results obtained with an instance's own encoded key against
 * those obtained with the encoded key of a second instance. The second test builds a 2048-bit RSA
 * key pair with the JDK and compares the bytes returned for the public key with a decryption by
 * RSA/ECB/PKCS1Padding using the private key.
 */
package com.moloco.sdk.internal.services.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;

public class EncryptionTest {
    private static final String TEXT = "user=42|consent=1";

    @Test
    public void textRoundTripsWithItsKeyAndNotWithAnother() throws Exception {
        a encryption = a.a.a();
        byte[] sealed = encryption.a(TEXT);
        assertNotEquals(TEXT, new String(sealed, "UTF-8"));
        assertEquals(TEXT, encryption.b(sealed));
        assertEquals(TEXT, encryption.a(sealed, encryption.b().getEncoded()));

        byte[] otherKey = a.a.a().b().getEncoded();
        // The wrong-key check passes either way: a GeneralSecurityException is caught and ignored,
        // and a returned string only has to differ from TEXT.
        try {
            assertNotEquals(TEXT, encryption.a(sealed, otherKey));
        } catch (GeneralSecurityException expected) {
            // a wrong key mostly shows as bad padding
        }
        assertEquals(TEXT, encryption.a(encryption.b(otherKey, TEXT), otherKey));
    }

    @Test
    public void keyWrappedWithPublicKeyOpensWithPrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        a encryption = a.a.a();

        byte[] wrapped = encryption.a(encryption.b().getEncoded(),
                Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // Decrypting with the private key must give back exactly the instance's encoded key bytes,
        // which are then used to recover TEXT.
        byte[] key = rsa.doFinal(wrapped);
        assertArrayEquals(encryption.b().getEncoded(), key);
        assertEquals(TEXT, encryption.a(encryption.a(TEXT), key));
    }
}
