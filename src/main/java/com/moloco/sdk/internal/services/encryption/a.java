/*
 * Declares encryption operations over strings and byte arrays, together with a holder object for
 * getting an implementation. The interface constant points at the single a_3 instance. Its method
 * builds the default implementation, so callers can write a.a.a() instead of naming the
 * implementing class.
 */
package com.moloco.sdk.internal.services.encryption;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encryption operations on strings and byte arrays. */
public interface a {
   a_3 a = a_3.a;

   String a(byte[] data, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

   IvParameterSpec a();

   byte[] a(String text);

   byte[] a(byte[] data);

   byte[] a(byte[] data, String text) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

   String b(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

   SecretKeySpec b();

   byte[] b(byte[] data, String text);

   final class a_3 {
      public static final a_3 a = new a_3();

      // creates the default implementation
      public final a a() {
         // A new instance is built on every call and nothing is cached, so a caller that needs one
         // shared implementation must keep the returned object.
         return new com.moloco.sdk.internal.services.encryption.b();
      }
   }

   final class b {
      public static void a() {}

      public static void b() {}
   }
}
