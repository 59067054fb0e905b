/*
 * Simulates the dongle by relaying SLIP-framed bundles between a TCP host and the simulated
 * siftables. run() owns the Server on its own thread. On each pass it sends the queued outbox
 * bundles, then hands one client's waiting bytes to handleClientIncoming, which collects decoded
 * bytes in readBuffer until an END byte completes a packet. A packet addressed to the dongle is
 * answered by processIncomingDongleMessage. Any other packet is acknowledged, and each of its
 * messages is invoked by reflection on the addressed siftable. Every reply goes out through
 * writeToClient, which drops writes until start() sets isRunning.
 */
package com.raltenex.simulator.firmware;

import com.raltenex.simulator.Main;
import com.raltenex.simulator.SimulatedSiftable;
import com.raltenex.simulator.SimulatedSiftablesSet;
import com.raltenex.simulator.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import processing.core.PApplet;
import processing.net.Client;
import processing.net.Server;

/**
 * Simulates the Dongle firmware.
 * Listens on a port for connections from Siftables hosts, and forwards messages
 * between the host and the set of simulated siftables that is passed in.
 */
public class Firmware implements Runnable {

  /**
   * SLIP framing bytes held as signed Java bytes: END ends a packet, and ESC starts a two-byte
   * escape whose second byte is END_ENCODED or ESC_ENCODED.
   */
  final static byte SLIP_END          = -64; //0xc0
  final static byte SLIP_ESC          = -37; //0xdb
  final static byte SLIP_END_ENCODED  = -36; //0xdc
  final static byte SLIP_ESC_ENCODED  = -35; //0xdd
  /**
   * Address byte that marks a bundle as meant for the dongle itself; -1 is 0xff on the wire.
   */
  public static final byte DONGLE_ADDRESS = -1;
  public static final byte PAIRED_SIFT = 9;
  public static final byte UNPAIRED_SIFT = 10;

  private PApplet p;
  private Server server;
  private SimulatedSiftablesSet siftablesSet;
  public boolean isRunning;
  private boolean logging = true;
  private int port;

  /**
   * Volatile so that run(), which polls it on its own thread, sees stop() clearing it or start()
   * replacing it.
   */
  volatile private Thread runThread = null;

  static final Logger logger = Logger.getLogger("com.raltenex.simulator.firmware");

  private Properties opcodeTable;
  private Class<? extends Object> siftableClass;
  /**
   * SLIP decoding state is kept across handleClientIncoming calls, so a packet or an escape pair
   * split between two calls still decodes.
   */
  private byte lastByteRead;
  private ByteArrayOutputStream readBuffer;

  public Firmware(PApplet parent,SimulatedSiftablesSet siftablesSet, int port) {
    p = parent;
    this.port = port;
    readBuffer = new ByteArrayOutputStream();
    // Reflective dispatch looks up methods on the first siftable's class, so the siftables list
    // must not be empty.
    siftableClass = siftablesSet.siftables.get(0).getClass();
    this.siftablesSet = siftablesSet;
    opcodeTable = new Properties();

    try {
      // The opcode table is read from a classpath resource; an IOException only prints an error
      // and leaves the table empty.
      InputStream in = this.getClass().getClassLoader().getResourceAsStream(Main.INCOMING_OPCODE_FILE);
      opcodeTable.load(in);
      in.close();
    } catch (IOException e) {
      System.err.println("Could not open properties file '" + Main.INCOMING_OPCODE_FILE + "'");
      e.printStackTrace();
    }

    lastByteRead = 0;
  }

  /**
   * Only clears runThread: run() exits at its next loop check and then stops the server, so a
   * later start() can listen on the port again. isRunning is left set.
   */
  public void stop() {
    runThread = null;
  }

  public void start() {
    runThread = new Thread(this);
    isRunning = true;
    runThread.start();
  }


  /**
   * Reads data from the client connection and wrangles it.
   */
  private void handleClientIncoming(Client cl) {
    // Caps the bytes handled per call at 100 so the run loop keeps draining the outbox; leftover
    // bytes are read on later passes.
    int maxCountDuringLoop = 100;
    int countDuringLoop = 0;
    // Last decoded escape value; reused when an escape is followed by an unknown byte
    int decodedByte = 0;
    while ((cl.available() > 0) && (countDuringLoop < maxCountDuringLoop)) {
      countDuringLoop++;
      byte curByteRead = (byte)cl.readChar();

      // Handle SLIP decoding
      if (lastByteRead == SLIP_ESC) {
        if (curByteRead == SLIP_ESC_ENCODED)
          decodedByte = SLIP_ESC;
        else if (curByteRead == SLIP_END_ENCODED)
          decodedByte = SLIP_END;
        readBuffer.write(decodedByte);
      }
      else if (curByteRead == SLIP_END) {
        // Now that we hit a SLIP_END, process the packet in the readBuffer
        byte data[] = readBuffer.toByteArray();
        // Back-to-back END bytes leave the buffer empty, and that empty frame is ignored.
        if (data.length > 0) {
          MessageBundle bundle = new MessageBundle(data);
          readBuffer.reset();

          // A frame shorter than three bytes has no address byte at index 2 and is dropped.
          if (data.length <= MessageBundle.INCOMING_ADDR_INDEX) {
            // Too short to hold a header; nothing to dispatch
          } else if (bundle.getIncomingAddress() == DONGLE_ADDRESS) {
            processIncomingDongleMessage(bundle);
          } else {
            // An ArrayIndexOutOfBoundsException from the lookup, the acknowledgement or parsing
            // abandons this bundle, and reading goes on with the next byte.
            try {
              SimulatedSiftable sift = (SimulatedSiftable)siftablesSet.getById(bundle.getIncomingAddress());
              // Acknowledge the bundle with an empty reply before dispatching its messages
              byte[] response = new byte[4];
              // The acknowledgement echoes the incoming message ID in outgoing layout: msgID,
              // dongle address, then two zero bytes.
              response[MessageBundle.OUTGOING_MSG_ID_INDEX] = bundle.getIncomingMsgID();
              response[MessageBundle.OUTGOING_ADDR_INDEX] = DONGLE_ADDRESS;
              response[2] = 0;
              response[3] = 0;
  
              MessageBundle acknowledgement = new MessageBundle(response);
              this.writeToClient(acknowledgement);

              ArrayList<Message> messages = bundle.messages();
              for (Message msg : messages) {
                processIncomingMessage(sift,msg);
              }
            } 
            catch (ArrayIndexOutOfBoundsException ex) {
              continue;
            }
          }
        }
      }
      else if (curByteRead != SLIP_ESC)
        readBuffer.write(curByteRead);

      // Update last read byte
      lastByteRead = curByteRead;
    }
  }
  private void processIncomingDongleMessage(MessageBundle msgBundle) {
    byte[] incoming = msgBundle.getBytes();
    // The first payload byte picks the reply type; a bundle with no payload counts as type 0 and
    // gets the default reply.
    int msgType = incoming.length > MessageBundle.INCOMING_PAYLOAD_INDEX
        ? incoming[MessageBundle.INCOMING_PAYLOAD_INDEX] : 0;
    // Starts as a zeroed 33-byte outgoing bundle that carries the incoming msgID and the dongle
    // address.
    byte[] reply = msgBundle.standardDongleReply();

    switch(msgType) {
      case 1:
        reply[2] = 1;
        // Type 1 lists the siftables: byte 2 is 1, byte 3 is the count, then one id per siftable.
        // With ids 5 and 7 the reply begins msgID, -1, 1, 2, 5, 7.
        reply[3] = (byte)siftablesSet.siftables.size();
        int i = 4;
        for(SimulatedSiftable s : siftablesSet.siftables){
          reply[i] = s.id;
          i++;
        }

        writeToClient(new MessageBundle(reply));
        // falls through: the pairing messages are sent as well

      case 8:
        for(SimulatedSiftable s : siftablesSet.siftables) {
          MessageBundle paired = s.pairedMessage();
          // Each pairing bundle is stamped with the incoming message ID in place of its own.
          paired.setOutgoingMessageID(msgBundle.getIncomingMsgID());
          writeToClient(paired);
        }
        break;

      default:
        writeToClient(new MessageBundle(reply));
    }
  }
  private void processIncomingMessage(SimulatedSiftable sift, Message msg) {
    final OpCode opcode = msg.getOpCode();
    if(opcode == null) {
      return;
    }

    String methodName = opcode.name;
    try {
      // Looks up a public method named after the opcode, with one int parameter per byte after the
      // opcode. For example, bytes {85, -1, 3} call putPixel(255, 3) on the siftable.
      Method func = siftableClass.getMethod(methodName,msg.parameterTypes());
      func.invoke(sift,(Object[])msg.parameters());
    } catch(IllegalArgumentException e) {
      // Failures are logged or printed and then swallowed, so one bad message does not stop the
      // rest of the bundle.
      logger.warning("illegal argument: " + methodName + "(" + Util.join(msg.parameterTypes(),", ") + ") ["+Util.join(msg.parameters(),", ")+"]");
      e.printStackTrace();
    } catch(SecurityException e) {
      logger.warning("security: " + methodName + "(" + Util.join(msg.parameterTypes(),", ") + ") ["+Util.join(msg.parameters(),", ")+"]");
      e.printStackTrace();
    } catch(NoSuchMethodException e) {
      logger.warning("no method: " + methodName + "(" + Util.join(msg.parameterTypes(),", ") + ") ["+Util.join(msg.parameters(),", ")+"]");
      e.printStackTrace();
    } catch(IllegalAccessException e) {
      e.printStackTrace();
    } catch(InvocationTargetException e) {
      e.printStackTrace();
    } catch(NullPointerException e) {
      e.printStackTrace();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Slip-encodes data and writes it to the client connection.
   */
  public void writeToClient(MessageBundle b) {
    // Writes are dropped until start() sets isRunning; the server exists only once run() has
    // created it.
    if (isRunning) {
      byte[] data = slipEncode(b.getBytes());
      // Processing's Server.write sends the framed bytes to every connected client.
      server.write(data);
      if (logging) {
        logger.info("sent: " + b);
      }
    }
  }

  @Override
  public void run() {
    logger.info("Firmware started.");

    // The server is created on the run thread and listens only while this loop is alive.
    server = new Server(p, port);
    Thread thisThread = Thread.currentThread();

    // Loops until stop() clears runThread or start() replaces it with a new thread.
    while (runThread == thisThread) {
      try {
        // Deliver everything waiting in the outbox
        while (!siftablesSet.outbox.isEmpty())
          writeToClient(siftablesSet.outbox.poll());
        if (isRunning) {
          // At most one client with waiting data is served on each pass.
          Client cl = server.available();
          if (cl != null) {
            handleClientIncoming(cl);
          }
        }
        // A very short pause between passes; an interrupt is ignored and the loop re-checks
        // runThread.
        Thread.sleep(0, 10);
      }
      catch (InterruptedException e) { }
    }
    server.stop();
    logger.info("Firmware shutting down");
  }

  public byte[] slipEncode(byte[] data){
    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    // Frames are wrapped in END on both sides, so {0x01, 0xc0} encodes to c0 01 db dc c0.
    encoded.write(SLIP_END);
    for(byte c : data){
      if(c == SLIP_END){
        encoded.write(SLIP_ESC);
        encoded.write(SLIP_END_ENCODED);
      }
      else{
        encoded.write(c);
        // ESC is written as is and then followed by ESC_ENCODED, which is the escape pair the
        // decoder expects.
        if(c == SLIP_ESC){
          encoded.write(SLIP_ESC_ENCODED);
        }
      }
    }
    encoded.write(SLIP_END);
    return encoded.toByteArray();
  }
}
