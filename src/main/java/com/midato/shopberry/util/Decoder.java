/*
 * Decodes the first length bytes of the input and appends them to the inherited buffer at
 * position. On malformed input it answers false and leaves the buffer as it was.
 */
package com.midato.shopberry.util;

/**
 * Base64 decoder behind {@link Base64#decode}; process answers false on bad input.
 */
class Decoder extends CoderBase {
  Decoder(byte[] output) {
    buffer = output;
  }

  boolean process(byte[] input, int length) {
    byte[] out;
    try {
      out = java.util.Base64.getDecoder().decode(java.util.Arrays.copyOf(input, length));
    } catch (IllegalArgumentException e) {
      return false;
    }
    // The buffer grows only to the size of the decoded output.
    if (out.length > buffer.length) {
      buffer = java.util.Arrays.copyOf(buffer, out.length);
    }
    System.arraycopy(out, 0, buffer, position, out.length);
    position += out.length;
    return true;
  }
}
