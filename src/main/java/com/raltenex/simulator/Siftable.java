/*
 * Declares what a simulated cube answers to: drawing commands on its screen, a repaint that pushes
 * the drawing to the display, and requests that answer with report messages tagged by the opcode
 * constants.
 */
package com.raltenex.simulator;

public interface Siftable {

	/**
	 * Opcodes of the report messages a cube sends; the byte casts keep values above 0x7f as
	 * negative bytes.
	 */
	public static final byte OPCODE_BUTTON_REPORT = (byte)0x88;
	public static final byte OPCODE_TILT_REPORT = (byte)0x80;
	public static final byte OPCODE_NEIGHBOR_REPORT = (byte)0x85;
	public static final byte OPCODE_NEIGHBOR_FULL_REPORT = (byte)0x89;
	public static final byte OPCODE_SHAKE_REPORT = (byte)0x91;
	public static final byte OPCODE_FWVERSION_RESPONSE = (byte)0x8d;

	public void fill(int rgb);

	public void rect(int x, int y, int rgb, int w, int h);

	/**
	 * Wider values arrive split into single bytes named B0, B1 and so on by position, leaving the
	 * implementation to join them.
	 */
	public void imageToFramebuffer(
			final int addrB0,
			final int addrB1,
			final int addrB2,
			final int addrB3,
			final int imageIndexB0,
			final int imageIndexB1,
			final int dstXB0,
			final int dstYB0,
			final int srcXB0,
			final int srcXB1,
			final int srcYB0,
			final int srcYB1,
			final int wB0,
			final int hB0,
			final int scaleB0
			);

	public void putPixel(int x, int y, int rgb);

	public void setRotationOffset(int i);

	public void repaint();

	public void fwVersionRequest();

	public void neighborRequest();

	public void buttonRequest();

	public void tiltRequest();

}
