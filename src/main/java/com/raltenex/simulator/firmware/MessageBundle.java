package com.raltenex.simulator.firmware;

import java.util.ArrayList;

/**
 * Wraps a bundle of messages and provides access to methods of common operations needed
 * by firmware.
 */
public class MessageBundle {

  // Incoming message bundles have a header with length, msgID, and address,
  // followed by 31 bytes of payload. 
  public final static byte INCOMING_LEN_INDEX      = 0;   // Length of the payload
  public final static byte INCOMING_MSG_ID_INDEX   = 1;   // Message ID for protocol level support
  public final static byte INCOMING_ADDR_INDEX     = 2;   // Siftable address
  public final static byte INCOMING_PAYLOAD_INDEX  = 3;
  public final static byte INCOMING_HEADER_SIZE    = INCOMING_PAYLOAD_INDEX;
  public final static byte INCOMING_PAYLOAD_SIZE   = 31;
  public final static byte INCOMING_SIZE           = INCOMING_HEADER_SIZE + INCOMING_PAYLOAD_SIZE;

  // Outgoing message bundles have a header with a msgID and address followed by
  // 31 bytes of payload.
  public final static byte OUTGOING_MSG_ID_INDEX   = 0;   // Message ID for protocol level support
  public final static byte OUTGOING_ADDR_INDEX     = 1;   // Siftable address
  public final static byte OUTGOING_PAYLOAD_INDEX  = 2;
  public final static byte OUTGOING_HEADER_SIZE    = OUTGOING_PAYLOAD_INDEX;
  public final static byte OUTGOING_PAYLOAD_SIZE   = 31;
  public final static byte OUTGOING_SIZE           = OUTGOING_HEADER_SIZE + OUTGOING_PAYLOAD_SIZE;

  private byte[] bytes;

  /**
   * Layout is msgID, address, length, then the payload from index 3. The buffer is payload.length
   * + 3 bytes.
   */
  public static MessageBundle outgoingBundle(byte msgID, byte address, byte length, byte[] payload) {
    byte[] buf = new byte[payload.length + 3];
    buf[0] = msgID;
    buf[1] = address;
    buf[2] = length;
    int i = 3;
    for (byte b : payload) {
      buf[i] = b;
      i++;
    }
    return new MessageBundle(buf);
  }

  /**
   * Construct an incoming MessageBundle from the given byte array.  This
   * byte array includes the header of 3 bytes.
   */
  public MessageBundle(byte[] incomingBytes) {
    // Copies the input, so later changes to the caller's array do not reach this bundle.
    bytes = new byte[incomingBytes.length];
    for (int i = 0; i < incomingBytes.length; i++)
      bytes[i] = incomingBytes[i];
    for (int i = incomingBytes.length; i < bytes.length; i++)
      bytes[i] = 0;
  }

  /**
   * Get the full array of bytes including the preamble of length, msgID, address.
   */
  public byte[] getBytes() {
    // Returns the internal array, not a copy, so setOutgoingMessageID changes what callers see.
    return bytes;
  }

  public byte getIncomingLength() {
    return bytes[INCOMING_LEN_INDEX];
  }

  public byte getIncomingMsgID() {
    return bytes[INCOMING_MSG_ID_INDEX];
  }
  public byte getIncomingAddress() {
    return bytes[INCOMING_ADDR_INDEX];
  }

  /**
   * Recover the list of messages from this bundle.
   */
  public ArrayList<Message> messages() {
    final ArrayList<Message> msgs = new ArrayList<Message>();
    // Parsing starts after the 3-byte incoming header.
    int s = INCOMING_PAYLOAD_INDEX;
    while(s < bytes.length) {
      byte msgLength;
      byte opCodeValue = bytes[s];

      if (!OpCode.knowsAbout(opCodeValue) && !OpCode.isVariableLength(opCodeValue)) {
        // Unknown opcodes are skipped by their table size. A size of 0 advances one byte below.
        msgLength = OpCode.lengthOf(opCodeValue);
      } else {
        OpCode opcode = OpCode.coded(opCodeValue);
        // siftNoOp ends the list, and the remaining bytes are treated as padding.
        if (opcode != null && opcode.name.equalsIgnoreCase("siftNoOp"))
          return msgs;
        // A variable-length opcode spans its count byte even when it is not registered.
        if (OpCode.isVariableLength(opCodeValue) && s < INCOMING_SIZE) {
          if (s + 1 < bytes.length) {
            // The second byte is the argument count. Adding the opcode and count bytes gives the
            // total, so {56, 3, a, b, c} spans 5 bytes. Counts above 125 wrap negative and fall to
            // the one-byte skip.
            msgLength = (byte)(bytes[s + 1] + 2);
          } else {
            msgLength = 0;
          }
        } else {
          msgLength = OpCode.lengthOf(opCodeValue);
        }
      }

      // Perform sanity check on extracted message length
      if ((s + msgLength) > bytes.length) msgLength = 0;

      // A length running past the array was zeroed above, which drops the truncated message.
      if (msgLength > 0) {
        final byte[] msg = new byte[msgLength];
        for (byte i = 0; i < msgLength; i++)
          msg[i] = bytes[s+i];

	    msgs.add(new Message(msg));
	    s += msgLength;
      } else {
    	  // Advancing at least one byte keeps the loop finite.
    	  s += 1;
      }
    }

    return msgs;
  }
  
  public byte[] standardDongleReply() {

    byte[] reply = new byte[OUTGOING_SIZE];
    for(int i = 0; i < reply.length; ++i) {
      reply[i] = 0;
    }

    reply[OUTGOING_MSG_ID_INDEX] = getIncomingMsgID();
    reply[OUTGOING_ADDR_INDEX] = Firmware.DONGLE_ADDRESS;
    return reply;
  }

  @Override
  public String toString(){
    String z = "";
    for(int i : bytes){
      z += i + " ";
    }
    return z;
  }

  public void setOutgoingMessageID(byte id) {
    // Index 0 holds the msgID in the outgoing layout.
    bytes[OUTGOING_MSG_ID_INDEX] = id;
  }
}
