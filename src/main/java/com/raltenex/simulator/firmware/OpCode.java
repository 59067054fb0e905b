/*
 * Registry of known opcodes. Each constructor call registers the new instance by int value and by
 * name, taking its length from OpCodeSizes.SIZES, and the static block fills the registry. Codes
 * 56 and 42 are only flagged as variable length and are not registered, so coded() returns null
 * for them.
 */
package com.raltenex.simulator.firmware;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class OpCode {
  public final byte value;
  public final byte length;
  public final String name;

  private static Map<Integer,OpCode> codes = new HashMap<Integer,OpCode>();
  private static Map<String,OpCode> names  = new HashMap<String,OpCode>();
  private static HashSet<Byte> variableLengthOps = new HashSet<Byte>();

  static {
    new OpCode(0, "siftNoOp");
    new OpCode(33, "tiltRequest");
    new OpCode(36, "neighborRequest");
    new OpCode(38, "buttonRequest");
    new OpCode(63, "fwVersionRequest");
    new OpCode(81, "repaint");
    new OpCode(82, "rect");
    new OpCode(83, "fill");
    new OpCode(84, "imageToFramebuffer");
    new OpCode(85, "putPixel");
    new OpCode(86, "setRotationOffset");

    variableLengthOps.add((byte)56);
    variableLengthOps.add((byte)42);
  }

  public OpCode(int value, String name){
    this.value = (byte)value;
    this.name = name;
    this.length = OpCodeSizes.SIZES[value];

    codes.put(value,this);
    names.put(name,this);
  }

  public static OpCode named(String name) {
    return names.get(name);
  }

  public static OpCode coded(int value) {
    return codes.get(value);
  }

  public static boolean isVariableLength(byte value) {
    return variableLengthOps.contains(value);
  }

  public boolean equals(OpCode another) {
    return this.value == another.value;
  }

  public static byte lengthOf(byte value) {
    // The guard keeps negative or out-of-range bytes from indexing SIZES; such bytes report length
    // 0.
    if (value < 0 || value >= OpCodeSizes.SIZES.length) {
      return 0;
    }
    return OpCodeSizes.SIZES[value];
  }

  public static boolean knowsAbout(byte value) {
    // Keys are the int given to the constructor, so a byte is matched by its signed value.
    return codes.containsKey((int)value);
  }
}
