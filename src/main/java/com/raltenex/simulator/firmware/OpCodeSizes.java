package com.raltenex.simulator.firmware;

/**
 * Byte length of each incoming message, opcode byte included, indexed by opcode value. Each
 * registered opcode takes one byte per argument of the cube method it names; 0 marks the rest.
 */
final class OpCodeSizes {

  static final byte[] SIZES = new byte[128];

  static {
    SIZES[0] = 1;   // siftNoOp
    SIZES[33] = 1;  // tiltRequest()
    SIZES[36] = 1;  // neighborRequest()
    SIZES[38] = 1;  // buttonRequest()
    SIZES[63] = 1;  // fwVersionRequest()
    SIZES[81] = 1;  // repaint()
    SIZES[82] = 6;  // rect(x, y, rgb, w, h)
    SIZES[83] = 2;  // fill(rgb)
    SIZES[84] = 16; // imageToFramebuffer(15 bytes)
    SIZES[85] = 4;  // putPixel(x, y, rgb)
    SIZES[86] = 2;  // setRotationOffset(offset)
  }

  private OpCodeSizes() {}
}
