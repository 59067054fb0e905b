/*
 * Tests the simulator's firmware port from the host's side: the handshake, drawing, queries,
 * malformed input, a SLIP escape split across reads, the Stop/Start button and the Log window. The
 * second value of every message is its id, and it comes back first in the acknowledgement {id, -1,
 * 0, 0}. The third value picks a cube, or -1 for the whole set. Reports that a cube sends start
 * with 0 and then the cube index. Each test gets a new Host, against three cubes on the grid, and
 * closes it afterwards.
 */
package com.raltenex.simulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Window;
import java.net.ConnectException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 2 to 6: a host on the firmware port, the Stop / Start button and the Log window. */
public class FirmwareTest {

	private SimulatorWindow window;
	private Simulator.Host host;

	@Before
	public void connect() throws Exception {
		window = Simulator.window();
		window.siftablesSet.setNumSiftables(3, false);
		window.siftablesSet.snapToGrid();
		host = new Simulator.Host();
	}

	@After
	public void close() throws Exception {
		host.close();
	}

	@Test
	public void handshakeAnswersTheCubesThenPairsEach() throws Exception {
		// Opcode 1 to the set is answered by one 33-byte frame holding the count 3 followed by 0,
		// 1, 2, and then by one code-9 frame per cube.
		host.send(1, 5, -1, 1);
		byte[] reply = host.next();
		assertEquals(33, reply.length);
		assertArrayEquals(new byte[] {5, -1, 1, 3, 0, 1, 2, 0}, java.util.Arrays.copyOf(reply, 8));
		for (int id = 0; id < 3; id++) {
			// Only the first six bytes of each frame are compared; the rest is not checked.
			assertArrayEquals(new byte[] {5, -1, 9, (byte) id, (byte) id, 0}, java.util.Arrays.copyOf(host.next(), 6));
		}
		// Opcode 8 sends the code-9 frames again, one per cube, without the count frame; Host's
		// constructor relies on the same exchange.
		host.send(1, 6, -1, 8);
		for (int id = 0; id < 3; id++) {
			assertArrayEquals(new byte[] {6, -1, 9, (byte) id}, java.util.Arrays.copyOf(host.next(), 4));
		}
		// Opcode 5 gets a 33-byte frame, and assertNull then shows that nothing else follows
		// within two seconds.
		host.send(1, 7, -1, 5);
		reply = host.next();
		assertEquals(33, reply.length);
		assertArrayEquals(new byte[] {7, -1, 0, 0}, java.util.Arrays.copyOf(reply, 4));
		assertNull(host.next());
	}

	@Test
	public void drawingIsAcknowledgedAndShownAfterRepaint() throws Exception {
		// fill black, a white rect over the top-left quarter, a quarter turn, repaint
		host.send(13, 8, 1, 83, 0, 82, 0, 0, 0xff, 64, 64, 86, 1, 81);
		// The message holds four commands but gets a single acknowledgement.
		assertArrayEquals(new byte[] {8, -1, 0, 0}, host.next());
		Simulator.settle();
		SimulatedSiftable cube = window.siftablesSet.siftables.get(1);
		// After the quarter turn, the 64x64 white rect sits at the top right of cube 1's screen,
		// so (96, 32) is light and (32, 32) is dark.
		assertTrue(Simulator.shownColor(cube, 96, 32).getGreen() > 200);
		assertTrue(Simulator.shownColor(cube, 32, 32).getGreen() < 40);
		// A putPixel of 0 at (0, 0) with no repaint after it leaves (96, 32) as it was on the
		// display.
		host.send(4, 9, 1, 85, 0, 0, 0);
		// Waiting for the acknowledgement makes sure the pixel was handled before the display is
		// read.
		host.next();
		assertTrue(Simulator.shownColor(cube, 96, 32).getGreen() > 200);
	}

	@Test
	public void queriesAnswerTheirReports() throws Exception {
		// Four queries in one message give one acknowledgement, then one report per query in the
		// order they were sent.
		host.send(4, 10, 2, 33, 36, 38, 63);
		assertArrayEquals(new byte[] {10, -1, 0, 0}, host.next());
		assertArrayEquals(new byte[] {0, 2, -128, 1, 1, 2}, host.next());
		assertArrayEquals(new byte[] {0, 2, -119, -2, 4, -2, 4, -2, 4, 1, 3}, host.next());
		assertArrayEquals(new byte[] {0, 2, -120, 0}, host.next());
		byte[] version = window.siftablesSet.getFirmwareVersion();
		// The version is read from the set rather than fixed, because another test may have
		// changed it.
		assertArrayEquals(new byte[] {0, 2, -115, version[0], version[1], version[2]}, host.next());
	}

	@Test
	public void badMessagesAndAddressesAreSkippedAndThePortServesOn() throws Exception {
		// an unknown opcode, then a query
		host.send(2, 11, 0, 120, 38);
		// Opcode 120 has no registered size, yet the message is still acknowledged and the query
		// after it is answered.
		host.await(11, -1, 0, 0);
		assertArrayEquals(new byte[] {0, 0, -120, 0}, host.next());
		// an unregistered variable-length message holding a query byte, then a putPixel cut short
		host.send(5, 12, 0, 56, 1, 38, 85, 1);
		// The acknowledgement is the only frame here: neither the 38 inside the opcode-56 message
		// nor the cut-short putPixel produces a report.
		assertArrayEquals(new byte[] {12, -1, 0, 0}, host.next());
		assertNull(host.next());
		// a cube that is not there
		host.send(1, 13, 9, 38);
		// Cube 9 does not exist, so no acknowledgement comes at all; the next message to cube 0
		// shows the port still serves.
		assertNull(host.next());
		host.send(1, 14, 0, 38);
		assertArrayEquals(new byte[] {14, -1, 0, 0}, host.next());
	}

	@Test
	public void aSlipEscapeSplitAcrossTwoReadsDecodes() throws Exception {
		// message id 0xc0 travels escaped as db dc
		host.sendRaw(new byte[] {(byte) 0xc0, 1, (byte) 0xdb});
		// The pause lets the simulator read the first chunk on its own, so the escape byte ends
		// one read and its partner begins the next.
		Thread.sleep(300);
		host.sendRaw(new byte[] {(byte) 0xdc, 0, 38, (byte) 0xc0});
		assertArrayEquals(new byte[] {(byte) 0xc0, -1, 0, 0}, host.next());
	}

	@Test
	public void stopClosesThePortAndStartServesAgain() throws Exception {
		Simulator.click("Stop");
		// Gives the port time to close before the probe.
		Thread.sleep(500);
		try {
			// Host's constructor connects and waits for a reply, so a refused connection here
			// shows that nothing listens.
			new Simulator.Host().close();
			fail("the port still listens");
		} catch (ConnectException expected) {
		}
		Simulator.click("Start");
		Thread.sleep(500);
		// Assigned to the field so that @After closes this host rather than the one Stop cut off.
		host = new Simulator.Host();
		host.send(1, 15, 0, 38);
		assertArrayEquals(new byte[] {15, -1, 0, 0}, host.next());
	}

	@Test
	public void theLogWindowShowsWhatIsSentWhileOpen() throws Exception {
		// Log toggles the window, so the second click, in finally, closes it again for later
		// tests.
		Simulator.click("Log");
		try {
			host.send(1, 16, 0, 38);
			host.next();
			// Gives the window time to append the line before its text is read.
			Thread.sleep(300);
			assertTrue(logText(), logText().contains("sent: 16 -1 0 0"));
		} finally {
			Simulator.click("Log");
		}
	}

	private String logText() {
		for (Window w : Window.getWindows()) {
			if (w instanceof LogWindow) {
				// The window's first content component is a scroll pane whose view is the log's
				// text area.
				JScrollPane pane = (JScrollPane) ((LogWindow) w).getContentPane().getComponent(0);
				return ((JTextArea) pane.getViewport().getView()).getText();
			}
		}
		return null;
	}
}
