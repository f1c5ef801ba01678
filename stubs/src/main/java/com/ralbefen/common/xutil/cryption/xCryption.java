/*
 * Stand-in for the maker's common library (com.ralbefen.common.xutil.cryption.xCryption),
 * written from its callers in LTS; it also serves the callers of com.imas.xure.lib.Cryption.xCryption.
 * The maker's cipher algorithms are not known: each cipher here is plain DES (javax.crypto) with
 * its own key, giving Base64 text. Values encrypted by the maker's library do not decrypt here.
 */
package com.ralbefen.common.xutil.cryption;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class xCryption {

  private static final String KEY = "ralbefen";

  private static final String SAMSUNG_KEY = "samsung";

  private static final String CITIBANK_KEY = "citibank";

  public static String encrypt(String _sPlain) {
    return encrypt(KEY, _sPlain);
  }

  public static String decrypt(String _sCrypt) {
    return crypt(Cipher.DECRYPT_MODE, KEY, _sCrypt);
  }

  public static String samsung_encrypt(String _sPlain) {
    return encrypt(SAMSUNG_KEY, _sPlain);
  }

  public static String samsung_decrypt(String _sCrypt) {
    return crypt(Cipher.DECRYPT_MODE, SAMSUNG_KEY, _sCrypt);
  }

  public static String citibank_decrypt(String _sCrypt) {
    return crypt(Cipher.DECRYPT_MODE, CITIBANK_KEY, _sCrypt);
  }

  /** DES with the given key, as Base64 (no TAB, CR or LF) */
  public static String encrypt(String _sKey, String _sPlain) {
    return crypt(Cipher.ENCRYPT_MODE, _sKey, _sPlain);
  }

  private static String crypt(int _iMode, String _sKey, String _sText) {
    try {
      Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
      byte[] key = Arrays.copyOf(String.valueOf(_sKey).getBytes(StandardCharsets.UTF_8), 8);
      cipher.init(_iMode, new SecretKeySpec(key, "DES"));
      if (_iMode == Cipher.ENCRYPT_MODE) {
        return Base64.getEncoder().encodeToString(cipher.doFinal(_sText.getBytes(StandardCharsets.UTF_8)));
      }
      return new String(cipher.doFinal(Base64.getDecoder().decode(_sText.trim())), StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new RuntimeException("xCryption failed : " + e.toString());
    }
  }
}
