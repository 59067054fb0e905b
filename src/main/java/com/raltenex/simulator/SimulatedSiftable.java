/*
 * Simulates one cube: it keeps a 128-pixel screen that drawing commands paint into, eases its
 * position, rotation and tilt with smoothers, and draws it as a 3D box in the shared view.
 * Commands draw into screen2, and repaint copies that buffer into screen, turned by the rotation
 * offset, which draw then shows. Each draw call derives motion from the smoothed position, then
 * rechecks tilt and neighbours against the set's cubes. Reports for button, tilt, shake,
 * neighbours and firmware version become message bundles queued on the set's outbox.
 */
package com.raltenex.simulator;

import com.raltenex.simulator.firmware.Firmware;
import com.raltenex.simulator.firmware.MessageBundle;

import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

import traer.animation.Smoother;
import traer.animation.Smoother2D;

public class SimulatedSiftable implements Siftable {
	
	/**
	 * Pixels of slack allowed when matching two cubes' edges as touching.
	 */
	static final float TOLERANCE = 15f;
	
	// size constants
	private static final String LOGO_FILENAME = "assets/logo.png";
	public static final int CASE_THICKNESS = 3;
	public static final int THICKNESS = 60;
	public static final int SCREEN_MARGIN = 25;
	public static final int SCREEN_SIZE = 128;
	public static final int GLASS_SIZE = 178;
	/**
	 * Outer edge of the case: 178 + 2*3 = 184 pixels, also the spacing two touching cubes must
	 * have.
	 */
	public static final int SIZE = GLASS_SIZE + CASE_THICKNESS*2;
	
	// neighbor keywords
	private static final int TOP = 0;
	/**
	 * Side indices counted counterclockwise from the top; isNeighborAtIndex shifts them by
	 * neighborOffset.
	 */
	private static final int LEFT = 1;
	private static final int BOTTOM = 2;
	private static final int RIGHT = 3;
	
	// tilt constants
	private static final int XY_TILT_THRESHOLD = 15;
	/**
	 * Bounds on the acc values computed in draw, which sendTiltMessage uses to tell face up, face
	 * down and vertical apart.
	 */
	private static final int Z_FACEUP_THRESHOLD = 60;
	private static final int Z_FACEDOWN_THRESHOLD = 35;

	// other constants
	private static final byte NULL_SIFT_ID = -2;
	
	// firmware version
	private static Integer firmwareVersion[] = { 0, 0, 0 };
	
	/**
	 * Cube ID, cut to a byte, that stamps every outgoing message.
	 */
	public byte id;

	private boolean isRotating;
	private SimulatorView view;
	private SimulatedSiftablesSet siftablesSet;
	private PGraphics screen; // rotated screen shown in the view
	private PGraphics screen2; // drawing target for siftlet commands
	
	/**
	 * The smoothers ease rotation (in quarter turns), position, and tilt (in degrees) toward their
	 * targets; draw reads their current values each frame.
	 */
	Smoother rotation;
	Smoother2D position;
	Smoother2D tilt;
	
	/**
	 * pos1 holds last frame's position; vel and acc are per-frame differences computed in draw.
	 */
	PVector pos1, pos2, vel, acc;
	  
	/**
	 * Indexed by side relative to the cube's own orientation, filled by updateNeighbors.
	 */
	private SimulatedSiftable[] neighbors;
	/**
	 * Quarter turns clockwise, 0 to 3, that map side indices onto view directions.
	 */
	private int neighborOffset;
	private int rotationOffset;

	/**
	 * Set by resetTilt until the tilt smoother reaches its target.
	 */
	private boolean tiltResetting;
	private boolean flipped;
	private boolean buttonPressed;
	private PImage logo;
	
	// initial tilt and face
	private byte[] tiltValues = {1,1,2}; // center,center,down
	
	// stores the time when shaking started
	private Calendar shake_time;

	// frame counter used for frame capture file names
	private int frame;


	/**
	 * Both buffers are opened for drawing here, so commands can draw before any repaint; the final
	 * repaint copies the cleared buffer to the shown screen.
	 */
	SimulatedSiftable(SimulatedSiftablesSet siftablesSet, SimulatorView view, float x, float y, int id) {
		
		this.id = (byte)id;
		this.isRotating = false;
		this.tiltResetting = false;
		this.flipped = false;
		this.pos1 = new PVector(x, y, 0);
		this.pos2 = new PVector(x, y, 0);
		this.vel = new PVector(0, 0, 0);
		this.acc = new PVector(0, 0, 0);
		
		this.siftablesSet = siftablesSet;
		this.view = view;
		
		rotation = view.animator.makeSmoother();
		rotation.setSmoothness(0.6f);
		
		position = view.animator.make2DSmoother();
		position.setSmoothness(0.6f);
		position.setValue(x, y);
		
		tilt = view.animator.make2DSmoother();
		tilt.setSmoothness(0.5f);
		tilt.setValue(0, 0);
		
		shake_time = Calendar.getInstance();
		
		logo = view.loadImage(LOGO_FILENAME);
		
		neighbors = new SimulatedSiftable[4];
		
		// initialize to no links, original rotation
		neighborOffset = 0;
		rotationOffset = 0;
		
		frame = 0;
		
		screen = view.createGraphics(SCREEN_SIZE, SCREEN_SIZE, "processing.core.PGraphicsJava2D");
		screen.beginDraw();
		
		screen2 = view.createGraphics(SCREEN_SIZE, SCREEN_SIZE, "processing.core.PGraphicsJava2D");
		screen2.beginDraw();
		screen2.noStroke();
		
		clear();
		
		repaint();
	}
	
  	//------------------------------------------------
	// siftlet commands
	//------------------------------------------------	

	// request firmware version
	public void fwVersionRequest() {
 		// The payload comes from the set, so each cube reports the set's version.
 		sendMessage(OPCODE_FWVERSION_RESPONSE, siftablesSet.getFirmwareVersion());
	}

	// draw solid rectangle with specified dimensions
	public void rect(int x, int y, int color, int w, int h) {
		// Pushing and popping the style keeps this fill colour from carrying into later drawing;
		// strokes stay off from the constructor.
		screen2.pushStyle();
		int[] rgb = Util.RGB8_to_24(color);
		screen2.fill(rgb[0], rgb[1], rgb[2]);
		screen2.rect(x, y, w, h);
		screen2.popStyle();
		
    }

	// fill the screen with specified color
	public void fill(int color) {
		int[] rgb = Util.RGB8_to_24(color);
		screen2.background(rgb[0], rgb[1], rgb[2]);
	}

	// draw an image to the framebuffer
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
		){
		
		// The lower six bits hold the scale, the upper bits the rotation
		int scale = scaleB0 & 63;
		// Example: scaleB0 = 66 gives scale 66 & 63 = 2 and rotation 66 >> 6 = 1 quarter turn.
		int rot = scaleB0 >> 6;
		
		// Multi-byte values are joined low byte first, e.g. srcXB0 = 44 and srcXB1 = 1 give
		// sourceX 1*256 + 44 = 300.
		_imageToFrameBuffer(
						(addrB3 << 24)+ (addrB2 << 16) + (addrB1 << 8) + addrB0,
						(imageIndexB1 << 8) + imageIndexB0,
						dstXB0,
						dstYB0,
						(srcXB1 << 8) + srcXB0,
						(srcYB1 << 8) + srcYB0,
						wB0,
						hB0,
						scale,
						rot);

	}

	/**
	 * Draws the w by h region at (sourceX, sourceY) of the indexed image at (x, y), scaled by sz
	 * and turned by whole quarter turns.
	 */
	private void _imageToFrameBuffer(int address, int imageIndex, int x, int y, int sourceX, int sourceY,
			int w, int h, int scale, int rot) {
		
		// rotation in quarter turns, 0 to 3
		int quarterTurns = rot%4;
		
		// clamp the scaling factor to 1..128
		int sz = Math.min(Math.max(scale,1),128);
		
		// for now just use the image index
		PImage img = this.getImage(imageIndex);
		// An index with no image draws nothing.
		if (img != null) {
			
			int i,j;
			
			// translate so that the rotated image lands at (x, y)
			img.loadPixels();
			screen2.pushMatrix();
			screen2.translate(x, y);
			
			// Each shift moves the origin so the rotated image still covers the box starting at
			// (x, y); e.g. one turn sends the width toward negative y, and shifting by sz*w brings
			// it back to 0..sz*w.
			switch (quarterTurns) {
				case 0:
					break;
				
				case 1:
					screen2.translate( 0, sz*w);
					break;
				
				case 2:
					screen2.translate( sz*w, sz*h);
					break;
				
				case 3:
					screen2.translate( sz*h, 0);
					break;

			}
			// A negative angle in the buffer's y-down coordinates turns each quarter
			// counterclockwise on screen.
			screen2.rotate(quarterTurns*(float)Math.PI/-2);
			
			try {
				// At scale 1 the region is copied as one subimage; larger scales draw one sz by sz
				// square per source pixel, e.g. a 4 by 4 region at scale 2 becomes 16 squares
				// covering 8 by 8.
				if (sz == 1) {
					
					PImage subimg = img.get(sourceX, sourceY, w, h);

					screen2.image(subimg, 0, 0);
				}
				else {
					// draw each source pixel as a sz x sz square
					for (i=0;i<w;i++) {
						for (j=0;j<h;j++) {
							screen2.pushStyle();
							screen2.fill(img.get(sourceX+i,sourceY+j));
							
							screen2.rect(sz*i, sz*j, sz , sz);
							screen2.popStyle();
						}
					}
				}
			}
			catch (NegativeArraySizeException ex) {
				// Logged rather than thrown, so the matrix pushed above is still popped below.
				System.err.println ("Image " + imageIndex + "get() out of bounds: sourceX,sourceY,w,h = " +
						sourceX + "," + sourceY + "," + w + "," + h);
			}
			
			screen2.popMatrix();
		}
	}
	
	// Set a single pixel to specified color
	public void putPixel(int x, int y, int color) {
		// A pixel is a 1 by 1 rectangle, so it takes the same colour conversion as rect.
		this.rect(x, y, color, 1, 1);
	}
	
	// Draw the image with the given index at the given position
	public void image(int id, int x, int y) {
		PImage img = this.getImage(id);
		if (img != null) {
			screen2.image(img, x, y);
		}
	}

	// Not implemented
	public void image(int index, int x, int y, int w, int h, int dx, int dy) {
	}

	// set the offset for rotation of pixels on the screen
	// with a call to repaint(). used by Siftulator
	public void setRotationOffset(int offset) {
		// Only stored here; it takes effect at the next repaint().
		rotationOffset = offset;
	}

	// repaint the screen
	// forces the screen to acknowledge changes
	public void repaint () {
		this.repaint(rotationOffset);
	}

	// called by Siftulator when performing a render() to redraw the screen
	// needs to take the image and rotate it correctly before drawing to
	// canvas
	public void repaint(int offset) {
		// screen2 must end drawing before it is read as an image, and it begins again at the end
		// so later commands keep drawing into it.
		screen2.endDraw();
		if (Main.frameCapture) {
			// Saves the buffer before rotation, e.g. frame 0 of cube 3 goes to frames/frame0id3.
			screen2.save(String.format("frames/frame%did%d", frame++, id));
		}
		screen.pushMatrix();
		// Turns about the screen's centre by offset quarter turns, e.g. offset 1 turns by 90
		// degrees.
		screen.translate(SCREEN_SIZE/2, SCREEN_SIZE/2);   
		screen.rotate(offset*(float)Math.PI/2); 
		screen.translate(-SCREEN_SIZE/2, -SCREEN_SIZE/2);   
		screen.image(screen2, 0, 0);
		// A faint white layer, alpha 10 of 255, is laid over the copied image on each repaint.
		screen.fill(255,255,255,10);
		screen.rect(0,0,SCREEN_SIZE,SCREEN_SIZE);
		screen.translate(-SCREEN_SIZE/2, -SCREEN_SIZE/2);
		screen.popMatrix();
		screen2.beginDraw();
		
	}
	
	// clear the screen
	public void clear() {
		
		// Fully transparent, unlike fill(0), which paints opaque black.
		screen2.background(0,0,0,0);
		
	}
	
	// access a specific image buffer from a collection of assets
	private PImage getImage(int id) {
		// A null array or out-of-range index gives null, which callers treat as nothing to draw.
		if (siftablesSet.images != null && id < siftablesSet.images.length && id >= 0) {
			return siftablesSet.images[id];
		} else return null;
	}

	//------------------------------------------------
	// go and move
	//------------------------------------------------	
  	
  	void draw() {
   	  
  	  // calculate position and acceleration
  	  pos2.x = position.x();
  	  pos2.y = position.y();
  	  
  	  // vel is this frame's change in smoothed position, and acc is the change in vel with x
  	  // negated, plus the tilt angles; sendTiltMessage reads acc, so motion and tilt both feed
  	  // tilt reports. Example: at rest with tilt (30, 0), acc is (30, 0).
  	  PVector oldvel = vel;
  	  vel = PVector.sub(pos2, pos1);
  	  pos1.set(pos2);
  	  acc = PVector.sub(vel, oldvel);
  	  acc.x *= -1;
  	  acc = PVector.add(acc, new PVector(tilt.x(), tilt.y()));
  	  
  	  // check rotation
		if (isRotating) {
			// Snaps to the target once within 0.01; until then updateNeighbors skips this cube and
			// other cubes ignore it.
			if (Math.abs(rotation.getTarget() - rotation.getValue()) < 0.01) {
				isRotating = false;
				rotation.setValue(rotation.getTarget());
			}
		}
		
		// update tilt and neighbors
		updateTiltAndAcc();
		// Neighbours are rechecked every frame, so changes are reported as soon as cubes line up
		// or part.
		updateNeighbors(siftablesSet.siftables);
		
		view.pushMatrix();
		view.pushStyle();
		
		// Moves the origin to the cube's centre; tilt.y turns about x and tilt.x about y, both in
		// degrees, then rotation turns about z in quarter turns.
		view.translate(position.x() + SIZE/2, position.y() + SIZE/2);
		if (tilt.y() != 0) {
			// x-axis rotation
			view.rotateX((float)Math.PI*tilt.y()/180);
		}
		if (tilt.x() != 0) {
			// y-axis rotation
			view.rotateY((float)Math.PI*tilt.x()/180);
		}
		// rotate around z-axis
		view.rotate((float)(rotation.getValue()*Math.PI/2));

		// box dimensions 
		view.fill(255);
		view.box(SIZE, SIZE, THICKNESS);
		
		// display the logo on the back if tilted or flipped
		if (tilt.x() != 0 || tilt.y() != 0 || flipped) {
			// Drawn just behind the back face and mirrored so it reads correctly from behind.
			view.pushMatrix();
			view.translate(0,0,-THICKNESS/2 - 0.05f);
			view.scale(-1, 1);
			view.translate(logo.width/-2, logo.height/-2, 0);
			view.image(logo, 0,0);
			view.popMatrix();
		}

		// black background
		view.translate(-SIZE/2, -SIZE/2, THICKNESS/2 + 0.04f);
		// The origin is now the front face's top-left corner, raised slightly so the black glass
		// is drawn over the box face.
		view.fill(0);
		view.rect(CASE_THICKNESS, CASE_THICKNESS, GLASS_SIZE, GLASS_SIZE);

		// offset screen on top of black background
		view.pushStyle();
		// The screen image sits a further 0.04 out, inset 25 + 3 pixels from the case edge.
		view.translate(0, 0, 0.04f);
		view.fill(255, 255, 255);
		view.image(screen.get(), SCREEN_MARGIN+CASE_THICKNESS, SCREEN_MARGIN+CASE_THICKNESS);

		// clean up
		view.popStyle();
		view.popMatrix();
	}
	
  	//------------------------------------------------
	// public commands
	//------------------------------------------------	
  	
  	// Move a raltenex to the specified location
	public void moveTo(float x, float y) {
		// Sets only the target; the smoother moves the cube over the following frames.
		position.setTarget(x, y);
	}

	
	// mouse utility
	public boolean contains(float x, float y) {
		// A point is inside when clamping it to the cube's square leaves it unchanged, edges
		// included; e.g. x = 190 with position.x() = 0 fails, because it clamps to 184.
		return (Math.max(position.x(), Math.min(position.x() + SIZE, x)) == x &&
				Math.max(position.y(), Math.min(position.y() + SIZE, y)) == y);
	}
	
	public void moveToTop() {
		siftablesSet.moveToTop(this);
	}
	
	public void rotateClockwise() {
		// The rotation target drops one quarter turn while the side mapping advances one;
		// neighbours are cleared so updateNeighbors reports them afresh after the turn.
		isRotating = true;
		rotation.setTarget(rotation.getTarget() - 1);

		neighborOffset = (neighborOffset + 1) % 4;
		clearNeighbors();
	}
	
	public void rotateCounterClockwise() {
		isRotating = true;
		rotation.setTarget(rotation.getTarget() + 1);
		// Steps neighborOffset back one, wrapping from 0 to 3.
		if (neighborOffset > 0)
			--neighborOffset;
		else
			neighborOffset = 3;

		clearNeighbors();
	}
	
	public void toggleFlip() {
		// Flipping targets 180 degrees about the y axis, and flipping again targets 0.
		if (flipped) tilt.setTarget(0, 0);
		else tilt.setTarget(180, 0);
		flipped = !flipped;
		sendTiltMessage();
	}
	
	public void scramble() {
		
		// Picks a random spot that keeps the whole cube inside the view, then makes
		// Util.randomInt(4) quarter turns, all in one random direction.
		float rand_x = Util.random(0, view.width-SIZE);
		float rand_y = Util.random(0, view.height-SIZE);
		
		position.setTarget(rand_x, rand_y);

		boolean rand_rot_dir = Util.randomInt(2) == 1;
		
		for (int rand_steps = Util.randomInt(4) ; rand_steps > 0; --rand_steps) {
			if (rand_rot_dir)
				rotateCounterClockwise();
			else
				rotateClockwise();
		}
	}
	
	public void setRotation(int offset) {
		// Turns one quarter at a time until neighborOffset equals offset, so offset is taken in
		// neighborOffset's range of 0 to 3.
		while (offset > neighborOffset) {
			rotateClockwise();
		}
		while (offset < neighborOffset) {
			rotateCounterClockwise();
		}
	}
	
	public void setTilt(int xWeight, int yWeight) {
		// Each weight is clamped to -90..90 degrees, y is negated, and a flipped cube keeps its
		// 180 offset; e.g. xWeight 120 on an unflipped cube targets 90.
		int flippedOffset = flipped ? 180 : 0;
		tilt.setTarget(flippedOffset + Math.min(Math.max(-90, xWeight),90),
				Math.min(Math.max(-90, -yWeight),90));
		sendTiltMessage();
	}
	
	public void resetTilt() {
		if (flipped) {
			tilt.setTarget(180, 0);
		} else {
			tilt.setTarget(0, 0);
		}
		// updateTiltAndAcc sees this flag and, once the tilt arrives, pins the value and reports
		// it.
		tiltResetting = true;
	}

	public void shakeStart() {
		// The start report's payload is {1, 0, 0}; shakeEnd sends 0 followed by the duration.
		byte data[] = {1, 0, 0};
		shake_time = Calendar.getInstance(); 
		sendMessage(OPCODE_SHAKE_REPORT, data);
	}
	
	public void shakeEnd() {
		long shakeDuration = 
				Calendar.getInstance().getTimeInMillis() - shake_time.getTimeInMillis();
		// Duration in milliseconds, low byte first; only 16 bits fit, e.g. 1300 ms is sent as 20,
		// 5.
		sendMessage(OPCODE_SHAKE_REPORT, (byte)0, 
				(byte)(shakeDuration & 0x00ff),
				(byte)((shakeDuration & 0xff00)>>8));
	}
	
	//------------------------------------------------
	// tilt and accelerometer data
	//------------------------------------------------	
	
	private void updateTiltAndAcc() {
		if (tiltResetting) {
			// Once both axes are within 0.01 of the target, the value is set exactly and the reset
			// ends; sendTiltMessage sends only when values change, so calling it every frame
			// repeats nothing.
			if (Math.abs(tilt.getXTarget() - tilt.x()) < 0.01 &&
					Math.abs(tilt.getYTarget() - tilt.y()) < 0.01) {
				tiltResetting = false;
				if (flipped) {
					tilt.setTarget(180, 0);
					tilt.setValue(180, 0);
				} else {
					tilt.setTarget(0, 0);
					tilt.setValue(0, 0);
				}
				sendTiltMessage();
			}
			sendTiltMessage();
		}
	}

	public void tiltRequest() {
		// Reports the last computed values without recomputing them.
		sendMessage(OPCODE_TILT_REPORT, tiltValues);
	}
	
	private void sendTiltMessage() {
		int newtilt_y=1; // default is center
		int newtilt_z=1; // default is center
		// Each entry is 0, 1 or 2; the third marks the face: 2 when face up and unflipped, 0 when
		// flipped, 1 when vertical.
		byte[] tilt_data = {1,1,(byte)(flipped ? 0 : 2)};
		
		int ax = (int)acc.x;
		int ay = (int)acc.y;
		
		// determine if vertical or not
		if (!(ax >=(-1)*Z_FACEUP_THRESHOLD &&
				ax <= Z_FACEUP_THRESHOLD &&
				ay >=(-1)*Z_FACEUP_THRESHOLD &&
				ay <= Z_FACEUP_THRESHOLD)) {
			// Outside the plus-or-minus 60 face-up window, only a reading within 35 of (180, 0)
			// counts as face down, and anything else is vertical; e.g. ax 100 with ay 0 gives 1.
			if((ax >= 180-Z_FACEDOWN_THRESHOLD &&
				ax <= 180+Z_FACEDOWN_THRESHOLD &&
				ay >= (-1)*Z_FACEDOWN_THRESHOLD &&
				ay <= Z_FACEDOWN_THRESHOLD)) {
				tilt_data[2] = flipped ? (byte)0 : (byte)2;
			} else {
				tilt_data[2] = (byte)1;
			}
		} else {
			tilt_data[2] = flipped ? (byte)0 : (byte)2;
		}

		// determine its tilt
		if ((ax > XY_TILT_THRESHOLD)  &&
				(ax <  (180 - XY_TILT_THRESHOLD)) &&
				ay > -89 &&
				ay < 89) {
			// ax between 15 and 165 gives 2, and ax below -15 or above 195 gives 0, both only
			// while ay is within 89 each way; otherwise the value stays 1.
			newtilt_y=2;
		} else if ((ax < (-1)*XY_TILT_THRESHOLD ||
				ax > 180 + XY_TILT_THRESHOLD) &&
				ay > -89 &&
				ay < 89){
			newtilt_y=0;
		} 
		
		// ay sets the second axis: below -15 gives 0, above 15 gives 2, otherwise 1.
		if (ay < (-1)*XY_TILT_THRESHOLD) {
			newtilt_z = 0;
		} else if (ay > XY_TILT_THRESHOLD) {
			newtilt_z = 2;
		}

		// rotate tilt information based on rotation
		switch(neighborOffset) {
		// Axes are swapped and reversed so reports follow the cube's own sides; e.g. offset 1 with
		// newtilt_y 2 and newtilt_z 1 gives {1, 0}.
		case 1:
			tilt_data[0] = (byte)newtilt_z;
			tilt_data[1] = reverseTilt((byte)newtilt_y);
			break;
		case 2:
			tilt_data[0] = reverseTilt((byte)newtilt_y);
			tilt_data[1] = reverseTilt((byte)newtilt_z);
			break;
		case 3:
			tilt_data[0] = reverseTilt((byte)newtilt_z);
			tilt_data[1] = (byte)newtilt_y;			
			break;
		default:
			tilt_data[0] = (byte)newtilt_y;
			tilt_data[1] = (byte)newtilt_z;
			break;
		}
		
		// was there a change in value? If so,
		// send out the message
		if(tiltValues[0] != tilt_data[0] ||
		   tiltValues[1] != tilt_data[1] ||
		   tiltValues[2] != tilt_data[2]){
			// The new array replaces tiltValues, so a report goes out only on change, and
			// tiltRequest returns the latest values.
			tiltValues = tilt_data;
			sendMessage(OPCODE_TILT_REPORT, tiltValues);
		}
	}
	
	/**
	 * Mirrors a direction: 0 and 2 swap, and 1 stays.
	 */
	private byte reverseTilt(byte tiltDirection) {
		if (tiltDirection == 0) return (byte)2;
		if (tiltDirection == 2) return (byte)0;
		return tiltDirection;
	}

	// neighbor event messages
	private void updateNeighbors(List<SimulatedSiftable> siftables) {
		// A turning cube reports no neighbour changes; its neighbours were cleared when the turn
		// began.
		if (!isRotating) {
			for (byte i = 0; i < neighbors.length; ++i) {
				SimulatedSiftable neighbor = null;
				// The first cube in list order that fits side i wins.
				for (ListIterator<SimulatedSiftable> iter = siftables.listIterator();
						iter.hasNext() && neighbor == null;
						) {
					SimulatedSiftable s = iter.next();
					if (isNeighborAtIndex(s, i)) {
						neighbor = s;
					}
				}
				if (neighbors[i] != neighbor) {
					neighbors[i] = neighbor;
					
					// With no neighbour, the report carries NULL_SIFT_ID and side 0.
					byte neighborId = NULL_SIFT_ID;
					byte neighborSide = 0;
					if (neighbor != null) {
						neighborId = neighbor.id;
						// neighborSide is the neighbour's own side index that touches this cube,
						// the last match if there are several.
						for (byte j = 0; j < neighbor.neighbors.length; ++j) {
							if (neighbor.isNeighborAtIndex(this, j))
								neighborSide = j;
						}
					}
					// Sent only for sides whose neighbour changed, as side, neighbour ID,
					// neighbour side.
					sendMessage(OPCODE_NEIGHBOR_REPORT, i, neighborId, neighborSide);
				}
			}
		}
	}
	
	/**
	 * Uses the neighbours cached by updateNeighbors; a side with none reports NULL_SIFT_ID and
	 * side 4, in the order bottom, right, top, left.
	 */
	public void neighborRequest() {		
		// bottom neighbor
		byte bottomId = NULL_SIFT_ID, bottomSide = 4;
		if (neighbors[BOTTOM] != null) {
			SimulatedSiftable neighbor = neighbors[BOTTOM];
			bottomId = neighbor.id;
			for (byte j = 0; j < neighbor.neighbors.length; ++j) {
				if (neighbor.isNeighborAtIndex(this, j))
					bottomSide = j;
			}
		}
		
		// right neighbor
		byte rightId = NULL_SIFT_ID, rightSide = 4;		
		if (neighbors[RIGHT] != null) {
			SimulatedSiftable neighbor = neighbors[RIGHT];
			rightId = neighbor.id;
			for (byte j = 0; j < neighbor.neighbors.length; ++j) {
				if (neighbor.isNeighborAtIndex(this, j))
					rightSide = j;
			}
		}
		// top neighbor
		byte topId = NULL_SIFT_ID, topSide = 4;
		if (neighbors[TOP] != null) {
			SimulatedSiftable neighbor = neighbors[TOP];
			topId = neighbor.id;
			for (byte j = 0; j < neighbor.neighbors.length; ++j) {
				if (neighbor.isNeighborAtIndex(this, j))
					topSide = j;
			}
		}

		// left neighbor
		byte leftId = NULL_SIFT_ID, leftSide = 4;
		if (neighbors[LEFT] != null) {
			SimulatedSiftable neighbor = neighbors[LEFT];
			leftId = neighbor.id;
			for (byte j = 0; j < neighbor.neighbors.length; ++j) {
				if (neighbor.isNeighborAtIndex(this, j))
					leftSide = j;
			}
		}

		sendMessage(OPCODE_NEIGHBOR_FULL_REPORT,
				bottomId, bottomSide,
				rightId, rightSide,
				topId, topSide,
				leftId, leftSide);
	}
	
	//------------------------------------------------
	// private commands
	//------------------------------------------------	
private void clearNeighbors() {
		for (int i = 0; i < neighbors.length; ++i) {
			neighbors[i] = null;
		}
	}
	
	/**
	 * Side i is shifted by neighborOffset to a view direction; e.g. for TOP, s must sit within 15
	 * pixels horizontally, with its y SIZE (184) less than this cube's, give or take 15.
	 */
	private boolean isNeighborAtIndex(SimulatedSiftable s, int i) {
		// A cube never neighbours itself, and turning cubes are never matched.
		if (s != this && !s.isRotating) {
			float x1 = position.x();
			float y1 = position.y();
			float x2 = s.position.x();
			float y2 = s.position.y();
			
			switch((i+neighborOffset) % 4) {
			case TOP:
				return Math.abs(x2 - x1) <= TOLERANCE &&
						Math.abs(y1 - y2 - SIZE) <= TOLERANCE;
			case LEFT:
				return Math.abs(y2 - y1) <= TOLERANCE &&
				Math.abs(x1 - x2 - SIZE) <= TOLERANCE;
			case BOTTOM:
				return Math.abs(x2 - x1) <= TOLERANCE &&
				Math.abs(y1 - y2 + SIZE) <= TOLERANCE;
			case RIGHT:
				return Math.abs(y2 - y1) <= TOLERANCE &&
				Math.abs(x1 - x2 + SIZE) <= TOLERANCE;
			}
		}
		return false;
	}

	@Override
	public void buttonRequest() {
		int pressed = 0;
		// Reports the held state as 1 or 0.
		if (buttonPressed) {
			pressed = 1;
		}
		
		sendMessage(OPCODE_BUTTON_REPORT, (byte)pressed);
	}

	public void buttonPress() {
		buttonPressed = true;
		sendMessage(OPCODE_BUTTON_REPORT, (byte)1);
	}

	public void buttonRelease() {
		buttonPressed = false;
		sendMessage(OPCODE_BUTTON_REPORT, (byte)0);
	}
	
	public String toString() {
		return "sift-" + id;
	}
	
	//------------------------------------------------
	// reset 
	//------------------------------------------------	
	
	public void reset() {
		
		// rotate offset to 0. This is where the pixels rotate with it
		// when displayed in the simulator
		setRotationOffset(0);
		
		// paint black over the whole screen
		fill(0);		
		repaint();
	}
	
	/**
	 * Messages are only queued on the set's outbox, stamped with this cube's ID.
	 */
	private void sendMessage(byte opcode, byte... data) {
		MessageBundle mb = MessageBundle.outgoingBundle(
				(byte)0, id, opcode, data);		
		siftablesSet.outbox.add(mb);
	}

	// Return hardware ID (12 bytes), with the sift ID as the first byte
	public byte[] hardwareID() {
		// Only the first byte is set, to the cube's ID.
		byte[] buf = new byte[12];
		buf[0] = id;
		return buf;
	}
	
	public MessageBundle pairedMessage() {
		// The payload is the ID followed by the 12-byte hardware ID, so the ID appears at index 0
		// and again at index 1.
		byte[] m = new byte [1+12];
		int i = 0;
		m[i++] = id;
		for (byte b: hardwareID()) {
			m[i++] = b;
		}
		// Addressed with the dongle address and the paired opcode; unpairedMessage differs only in
		// its opcode.
		return MessageBundle.outgoingBundle((byte)0,
				Firmware.DONGLE_ADDRESS, Firmware.PAIRED_SIFT, m); 
	}

	public MessageBundle unpairedMessage() {
		byte[] m = new byte [1+12];
		int i = 0;
		m[i++] = id;
		for (byte b: hardwareID()) {
			m[i++] = b;
		}
		return MessageBundle.outgoingBundle((byte)0,
				Firmware.DONGLE_ADDRESS, Firmware.UNPAIRED_SIFT, m); 
	}

}
