/*
 * Stand-in for the maker's common library (com.ralbefen.common.InetUtil.BASE64Decoder),
 * written from its callers in LTS: decodes one line of Base64 text, leniently (MIME decoder).
 */
package com.ralbefen.common.InetUtil;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

  public byte[] decodeBuffer(String _sLine) throws IOException {
    try {
      return Base64.getMimeDecoder().decode(_sLine);
    } catch (IllegalArgumentException e) {
      throw new IOException(e.toString());
    }
  }
}
