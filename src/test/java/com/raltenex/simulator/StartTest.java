/*
 * Checks start-up in two ways: the shared simulator's window, toolbar, background and port, and a
 * separate JVM started with a bad option. The second test runs Main with the same Java and class
 * path, so its exit code and printed usage can be read without ending the test JVM.
 */
package com.raltenex.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Scanner;

import javax.swing.JToolBar;

import org.junit.Test;

/** Job 1: the simulator starts with its window, toolbar, view and port; bad options stop it. */
public class StartTest {

	@Test
	public void opensTheWindowWithThreeCubesInAGridAndListens() throws Exception {
		SimulatorWindow window = Simulator.window();
		assertEquals("Siftulator", window.getTitle());
		assertTrue(window.isShowing());
		assertTrue(Simulator.toolbar()[0].getParent() instanceof JToolBar);
		assertNotNull(window.simulatorView.bg);
		window.siftablesSet.setNumSiftables(3, false);
		window.siftablesSet.snapToGrid();
		assertTrue(Simulator.onGrid());
		try (Simulator.Host host = new Simulator.Host()) {
			host.send(1, 7, -1, 1);
			// Byte 3 of the reply to opcode 1 is the cube count.
			assertEquals(3, host.await(7, -1, 1)[3]);
		}
	}

	@Test
	public void anUnknownOptionPrintsUsageAndExitsWithOne() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName(), "-q")
				.redirectErrorStream(true).start();
		// With \A as the delimiter, next() reads the whole output, and the error stream is merged
		// into it.
		String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
		assertEquals(1, p.waitFor());
		assertTrue(out, out.contains("usage: siftulator"));
	}
}
