/*
 * Holds one message parsed from a bundle: byte 0 is the opcode, and each later byte is an unsigned
 * int argument for the method that opcode names.
 */
package com.raltenex.simulator.firmware;

import com.raltenex.simulator.Util;

public class Message {
  final byte[] bytes;

  public Message(byte[] bytes) {
    this.bytes = bytes;
  }


  /**
   * For example, bytes {82, -1} give [255].
   */
  public Integer[] parameters() {
    Integer[] vals = new Integer[bytes.length-1];
    for(int i = 0; i < vals.length; ++i) {
      vals[i] = Util.byteToInt(bytes[i+1]);
    }
    return vals;
  }

  public Class[] parameterTypes() {
    Class[] vals = new Class[bytes.length-1];
    for(int i = 0; i < vals.length; ++i) {
      vals[i] = int.class;
    }
    return vals;
  }

  @Override
  public String toString() {
    String str = "";
    for(byte b : bytes) {
      str += (b + " ");
    }
    return str;
  }

  public OpCode getOpCode() {
    return OpCode.coded(bytes[0]);
  }
}
