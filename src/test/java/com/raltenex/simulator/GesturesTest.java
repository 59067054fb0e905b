/*
 * Drives gestures by setting the view's Processing mouse and key fields and calling its handlers
 * directly, then waits for the reports that the host receives. One host, opened on first need,
 * serves every test until the class ends. Before each test, Shift and A are released, any drag is
 * ended, three cubes go back on the grid and old frames are discarded. Cube reports start with 0
 * and the cube index, and set frames start with 0, -1. Grid places are 197.5 px apart, and the +92
 * offsets put the pointer inside the cube at that place.
 */
package com.raltenex.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static processing.core.PConstants.LEFT;
import static processing.core.PConstants.RIGHT;
import static processing.core.PConstants.SHIFT;

import java.util.List;

import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** Jobs 7 to 14: gestures in the view and the toolbar, each reported to a host on the port. */
public class GesturesTest {

	/**
	 * Static and created once, so all tests read the same connection; straighten clears its frames
	 * instead of reconnecting.
	 */
	private static Simulator.Host host;
	private SimulatorWindow window;
	private SimulatorView view;
	private List<SimulatedSiftable> cubes;

	@Before
	public void straighten() throws Exception {
		window = Simulator.window();
		view = window.simulatorView;
		cubes = window.siftablesSet.siftables;
		if (host == null) {
			host = new Simulator.Host();
		}
		// The view keeps key and drag state between tests, so anything a failed test left held is
		// released here.
		key(SHIFT, false);
		key('A', false);
		view.mouseReleased();
		window.siftablesSet.setNumSiftables(3, false);
		window.siftablesSet.snapToGrid();
		Simulator.settle();
		// Drops the reports that the reset itself caused, so the awaits see only this test's
		// reports.
		host.frames.clear();
	}

	@AfterClass
	public static void closeHost() throws Exception {
		if (host != null) {
			host.close();
		}
	}

	/**
	 * Sets the fields that the handler reads, then calls it as Processing would.
	 */
	private void press(float x, float y, int button) {
		view.mouseX = (int) x;
		view.mouseY = (int) y;
		view.mouseButton = button;
		view.mousePressed();
	}

	private void drag(float x, float y) {
		view.mouseX = (int) x;
		view.mouseY = (int) y;
		view.mouseDragged();
	}

	private void key(int code, boolean down) {
		view.keyCode = code;
		if (down) {
			view.keyPressed();
		} else {
			view.keyReleased();
		}
	}

	/** Holds Shift and drags by (dx, dy); drags there again once the cube has tilted. */
	private void tilt(int dx, int dy) throws Exception {
		key(SHIFT, true);
		drag(view.mouseX + dx, view.mouseY + dy);
		Simulator.settle();
		drag(view.mouseX, view.mouseY);
	}

	private void type(char c) {
		view.key = c;
		view.keyTyped();
	}

	@Test
	public void dragNextToAnotherReportsBothNeighborsAndStaysWhereDropped() throws Exception {
		press(395 + 92, 92, LEFT);
		drag(92, 184 + 92);
		view.mouseReleased();
		Simulator.settle();
		// Cube 2 stays at (0, 184), where it was dropped, rather than going back to its grid
		// place.
		assertEquals(0, cubes.get(2).position.x(), 0.01);
		assertEquals(184, cubes.get(2).position.y(), 0.01);
		// With cube 2 dropped under cube 0, the report from each cube names the other; awaitAll
		// accepts the two in either order.
		host.awaitAll(new int[] {0, 0, -123, 2, 2, 0}, new int[] {0, 2, -123, 0, 0, 2});

		press(92, 184 + 92, LEFT);
		// Dragging down to y 400 ends the contact, and both reports now carry -2 where the other
		// cube was.
		drag(92, 400 + 92);
		view.mouseReleased();
		host.awaitAll(new int[] {0, 0, -123, 2, -2, 0}, new int[] {0, 2, -123, 0, -2, 0});
	}

	@Test
	public void neighborsCountWithinFifteenPixels() throws Exception {
		// 14 rather than 15: a settled cube may sit a float's breadth off its place
		press(395 + 92, 92, LEFT);
		// Cube 2 ends 14 px right of and below its place under cube 0 and still counts as a
		// neighbor.
		drag(14 + 92, 184 + 14 + 92);
		view.mouseReleased();
		host.awaitAll(new int[] {0, 0, -123, 2, 2, 0});

		press(14 + 92, 184 + 14 + 92, LEFT);
		// At 16 px to the side, beyond fifteen, cube 0 reports the contact gone.
		drag(16 + 92, 184 + 92);
		view.mouseReleased();
		host.awaitAll(new int[] {0, 0, -123, 2, -2, 0});
	}

	@Test
	public void rightMouseReportsButtonPressAndRelease() throws Exception {
		press(92, 92, RIGHT);
		// Byte 3 of the -120 report, which FirmwareTest gets from a button query, is 1 while the
		// right button is down and 0 after release.
		assertEquals(1, host.await(0, 0, -120)[3]);
		view.mouseReleased();
		assertEquals(0, host.await(0, 0, -120)[3]);
	}

	@Test
	public void shiftDragReportsTiltAndReleasingShiftResetsIt() throws Exception {
		press(92, 92, LEFT);
		tilt(60, 48);
		// The (60, 48) drag makes the tilt report read 2, 0, 2. Releasing Shift brings back 1, 1,
		// 2, the values FirmwareTest gets from a query on a flat cube.
		host.await(0, 0, -128, 2, 0, 2);
		key(SHIFT, false);
		host.await(0, 0, -128, 1, 1, 2);
		view.mouseReleased();
	}

	@Test
	public void tiltIsMappedUnderRotationAndFlip() throws Exception {
		press(92, 92, LEFT);
		// 'z' turns cube 0 a quarter first, so the same (60, 48) drag now reports 0, 0, 2 instead
		// of 2, 0, 2.
		type('z');
		Simulator.settle();
		tilt(60, 48);
		host.await(0, 0, -128, 0, 0, 2);
		key(SHIFT, false);
		Simulator.settle();
		type('x');
		// As in the quarter-turn test, 'c' changes the flat report's third value, here from 2 to
		// 0.
		type('c');
		host.await(0, 0, -128, 1, 1, 0);
		Simulator.settle();
		// A sideways drag of 30 in this state reports 0, 1, 0.
		tilt(30, 0);
		host.await(0, 0, -128, 0, 1, 0);
		key(SHIFT, false);
		Simulator.settle();
		// A second 'c' brings the flat report back to 1, 1, 2.
		type('c');
		view.mouseReleased();
		host.await(0, 0, -128, 1, 1, 2);
	}

	@Test
	public void holdingAReportsShakeStartAndEndWithItsDuration() throws Exception {
		press(92, 92, LEFT);
		// Holding A sends a -111 report that begins with 1 when the shake starts.
		key('A', true);
		host.await(0, 0, -111, 1, 0, 0);
		Thread.sleep(300);
		key('A', false);
		// The end report begins with 0, and its next two bytes hold the duration, low byte first;
		// it must be at least the 300 ms slept.
		byte[] end = host.await(0, 0, -111, 0);
		int duration = (end[4] & 0xff) | (end[5] & 0xff) << 8;
		assertTrue("duration " + duration, duration >= 300 && duration < 3000);
		view.mouseReleased();
	}

	@Test
	public void quarterTurnsReportNeighborsUnderTheirNewSides() throws Exception {
		// Presses cube 1, whose grid place is 197.5.
		press(197.5f + 92, 92, LEFT);
		type('c');
		// Each 'c' toggles the third tilt value: 0 after the first press, 2 after the second.
		host.await(0, 1, -128, 1, 1, 0);
		type('c');
		host.await(0, 1, -128, 1, 1, 2);
		// The quarter turn changes which sides of cube 1 face cubes 0 and 2, giving three reports,
		// two from cube 1 and one from cube 0.
		type('z');
		host.awaitAll(new int[] {0, 1, -123, 0, 0, 3}, new int[] {0, 1, -123, 2, 2, 1},
				new int[] {0, 0, -123, 3, 1, 0});
		// 'x' turns cube 1 again and yields a new set of three side reports.
		type('x');
		host.awaitAll(new int[] {0, 1, -123, 1, 0, 3}, new int[] {0, 1, -123, 3, 2, 1},
				new int[] {0, 0, -123, 3, 1, 1});
		view.mouseReleased();
	}

	@Test
	public void keysAndToolbarScatterAndStraightenTheCubes() throws Exception {
		type('2');
		// onGrid checks targets rather than current positions, so no settle is needed between the
		// keys or the clicks.
		assertTrue(!Simulator.onGrid());
		type('1');
		assertTrue(Simulator.onGrid());
		Simulator.click("Scramble");
		assertTrue(!Simulator.onGrid());
		Simulator.click("Straighten");
		assertTrue(Simulator.onGrid());
	}

	@Test
	public void cubeCountSpinnerPairsAddedAndUnpairsRemovedCubes() throws Exception {
		final JSpinner spinner = Simulator.find(JSpinner.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Set on the event thread; growing to five adds cubes 3 and 4, and each is paired
				// with a code-9 frame to the set.
				spinner.setValue(5);
			}
		});
		host.awaitAll(new int[] {0, -1, 9, 3, 3}, new int[] {0, -1, 9, 4, 4});
		assertEquals(5, cubes.size());
		assertNotEquals(-200, cubes.get(4).position.getYTarget(), 0.01);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				spinner.setValue(3);
			}
		});
		// await passes over non-matching frames, so these two awaits require cube 4 to be unpaired
		// (code 10) before cube 3.
		host.await(0, -1, 10, 4, 4);
		host.await(0, -1, 10, 3, 3);
		assertEquals(3, cubes.size());
	}

	@Test
	public void resetBlacksEveryScreen() throws Exception {
		for (SimulatedSiftable cube : cubes) {
			cube.fill(0xff);
			cube.repaint();
		}
		Simulator.settle();
		// Shows the screens were lit before Reset, so the dark readings after it come from Reset.
		assertTrue(Simulator.shownColor(cubes.get(2), 64, 64).getGreen() > 200);
		Simulator.click("Reset");
		Simulator.settle();
		for (SimulatedSiftable cube : cubes) {
			assertTrue(Simulator.shownColor(cube, 64, 64).getGreen() < 40);
		}
	}
}
