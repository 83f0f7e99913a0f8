package com.midato.shopberry.util;

/**
 * Base64 encoder behind {@link Base64#encode}: padding on, no line breaks.
 */
class Encoder extends CoderBase {
  /**
   * These flags describe what the JDK's basic encoder does: it always pads and never breaks lines.
   */
  final boolean doPadding = true;
  final boolean breakLines = false;
  final boolean useCrLf = false;

  void process(byte[] input, int length) {
    // Only the first length bytes of the input are encoded.
    byte[] out = java.util.Base64.getEncoder().encode(java.util.Arrays.copyOf(input, length));
    System.arraycopy(out, 0, buffer, position, out.length);
    position += out.length;
  }
}
