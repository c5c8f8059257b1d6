package com.moloco.sdk.internal.services.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC with a key and IV generated for each instance; the key can be wrapped for a server
 * with its RSA public key (Base64 X.509 text).
 */
public final class b implements a {
   private static final String AES = "AES/CBC/PKCS5Padding";
   private final SecretKeySpec key;
   private final IvParameterSpec iv;

   public b() {
      try {
         KeyGenerator generator = KeyGenerator.getInstance("AES");
         generator.init(256);
         key = new SecretKeySpec(generator.generateKey().getEncoded(), "AES");
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
      byte[] ivBytes = new byte[16];
      new SecureRandom().nextBytes(ivBytes);
      iv = new IvParameterSpec(ivBytes);
   }

   /** Decrypts data with the given AES key and this instance's IV. */
   @Override
   public String a(byte[] data, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      Cipher cipher = Cipher.getInstance(AES);
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), iv);
      return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
   }

   @Override
   public IvParameterSpec a() {
      return iv;
   }

   /** Encrypts the UTF-8 text with this instance's key. */
   @Override
   public byte[] a(String text) {
      return a(text.getBytes(StandardCharsets.UTF_8));
   }

   /** Encrypts data with this instance's key. */
   @Override
   public byte[] a(byte[] data) {
      return aes(data, key);
   }

   /** Encrypts data (such as this instance's key) with the RSA public key given as Base64 X.509 text. */
   @Override
   public byte[] a(byte[] data, String text) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      X509EncodedKeySpec spec = new X509EncodedKeySpec(java.util.Base64.getDecoder().decode(text));
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
      return cipher.doFinal(data);
   }

   /** Decrypts data with this instance's key. */
   @Override
   public String b(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      return a(data, key.getEncoded());
   }

   @Override
   public SecretKeySpec b() {
      return key;
   }

   /** Encrypts the UTF-8 text with the given AES key and this instance's IV. */
   @Override
   public byte[] b(byte[] key, String text) {
      return aes(text.getBytes(StandardCharsets.UTF_8), new SecretKeySpec(key, "AES"));
   }

   private byte[] aes(byte[] data, SecretKeySpec aesKey) {
      try {
         Cipher cipher = Cipher.getInstance(AES);
         cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);
         return cipher.doFinal(data);
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }
}
