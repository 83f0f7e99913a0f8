/*
 * Converts bytes to Base64 text and back. Each direction sizes an output buffer first and lets an
 * Encoder or Decoder fill it, with position recording how many bytes were written.
 */
package com.midato.shopberry.util;

import java.io.UnsupportedEncodingException;

/**
 * Utilities for converting to and from the Base64 encoding.
 */
public class Base64 {
  private Base64() {
  }

  /**
   * Base64-encodes {@code in}.
   */
  public static String encode(byte[] in) {
    int length = in.length;
    Encoder encoder = new Encoder();
    // Every three input bytes give four characters. A remainder adds four characters with padding,
    // or two or three without, so 5 bytes give 4 + 4 = 8 padded or 4 + 3 = 7 unpadded.
    int resultLength = (length / 3) * 4;
    if (encoder.doPadding) {
      switch (length % 3) {
        case 0: break;
        case 1: resultLength += 4; break;
        case 2: resultLength += 4; break;
      }
    } else {
      switch (length % 3) {
        case 0: break;
        case 1: resultLength += 2; break;
        case 2: resultLength += 3; break;
      }
    }
    if (encoder.breakLines && length > 0) {
      // One separator per started line of 57 input bytes, so 57 bytes need one separator and 58
      // bytes need two.
      int lineCount = 1 + ((length - 1) / 57);
      int separatorCount = (encoder.useCrLf) ? 2 : 1;
      resultLength += separatorCount * lineCount;
    }
    encoder.buffer = new byte[resultLength];
    encoder.process(in, length);
    assert encoder.position == encoder.buffer.length;
    try {
      return new String(encoder.buffer, "US-ASCII");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Decodes the Base-64-encoded data in {@code in}.
   */
  public static byte[] decode(String in) {
    byte[] bytesIn = in.getBytes();
    int length = bytesIn.length;
    // The buffer is sized at three quarters of the input length, so 8 characters allow 6 bytes.
    // When the decoder writes fewer, the result is copied into an array of exactly position bytes.
    Decoder decoder = new Decoder(new byte[(length*3)/4]);
    if (!decoder.process(bytesIn, length)) {
      throw new IllegalArgumentException("bad base-64");
    }
    if (decoder.position == decoder.buffer.length) {
      return decoder.buffer;
    } else {
      byte[] trimmedResult = new byte[decoder.position];
      System.arraycopy(decoder.buffer, 0, trimmedResult, 0, decoder.position);
      return trimmedResult;
    }
  }
}
