/*
 * Output buffer and next write position shared by Base64's encoder and decoder.
 */
package com.midato.shopberry.util;

abstract class CoderBase {
  public byte[] buffer;
  public int position;
}
