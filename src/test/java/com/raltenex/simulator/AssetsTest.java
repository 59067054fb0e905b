/*
 * Drives the running simulator through its assets folder, firmware version button, background
 * selector and frame capture. Each result is checked by what a host on the firmware port receives,
 * what the preferences store, or what the display shows. Every test starts from three cubes
 * snapped to the grid in the one window Simulator starts for all tests. The images decoded at
 * start come from the bundle Simulator writes before launch, and the folder test loads that same
 * folder again through the chooser.
 */
package com.raltenex.simulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

import processing.core.PImage;

/** Jobs 15 to 17: assets, firmware version and background; and -f of job 1. */
public class AssetsTest {

	private SimulatorWindow window;

	/**
	 * Tests share one simulator and an earlier test may have added, moved or turned cubes, so each
	 * test resets to three cubes on the grid first.
	 */
	@Before
	public void start() throws Exception {
		window = Simulator.window();
		window.siftablesSet.setNumSiftables(3, false);
		window.siftablesSet.snapToGrid();
	}

	@Test
	public void theRememberedBundleDecodesAtStartRawAndPaletted() throws Exception {
		// Simulator.window() keeps these images right after start, so later tests that load other
		// images do not change this check.
		PImage[] images = Simulator.imagesAtStart;
		assertEquals(4, images.length);
		// The second pixel has alpha zero, which is how the transparency key from BUNDLE decodes;
		// the red pixel is fully opaque.
		assertArrayEquals(new int[] {0xffff0000, 0x0048ffaa}, images[0].pixels);
		int r = 0xffff0000, g = 0xff00ff00, b = 0xff0000ff, w = 0xffffffff, k = 0xff000000;
		assertArrayEquals(new int[] {r, g, b, w, k, r, g, b, w}, images[1].pixels);
		// The image with a bad palette index decodes to width zero, and the other three images of
		// the bundle still load.
		assertEquals(0, images[2].width);
		assertArrayEquals(new int[] {b}, images[3].pixels);
	}

	@Test
	public void aChosenFolderIsLoadedRememberedAndDrawnFrom() throws Exception {
		// With the images cleared, the length check below passes only if choosing the folder
		// loaded images again.
		window.siftablesSet.images = null;
		AbstractButton button = Simulator.button(".*test-assets");
		// dialogOf queues the click on the event thread and polls for up to five seconds for the
		// chooser inside the modal dialog.
		final JFileChooser chooser = Simulator.dialogOf(button, JFileChooser.class);
		// onEventThread follows this task with an empty one, so the loading that the approval
		// queued has run before the asserts.
		Simulator.onEventThread(new Runnable() {
			public void run() {
				chooser.setSelectedFile(Simulator.assets);
				chooser.approveSelection();
			}
		});
		// The chosen path is stored under lastDirectory, the same key Simulator seeds before
		// start.
		assertEquals(Simulator.assets.getPath(), Simulator.prefs().get("lastDirectory", null));
		assertEquals(4, window.siftablesSet.images.length);

		// image 0, a quarter turn and 16 times larger at (32, 32): red below, the key not drawn
		try (Simulator.Host host = new Simulator.Host()) {
			// Opcode 83 is fill; the low-red checks at (40, 40) and (56, 56) depend on the dark
			// screen it leaves.
			host.send(2, 1, 0, 83, 0);
			// Opcode 84 takes 15 argument bytes, so this message carries 16 values after the cube
			// address.
			host.send(16, 2, 0, 84, 0, 0, 0, 0, 0, 0, 32, 32, 0, 0, 0, 0, 2, 1, 16 | 1 << 6);
			host.send(1, 3, 0, 81);
			// Waiting for the acknowledgement of message 3, the repaint, makes sure all three
			// messages were handled before the display is read.
			host.await(3, -1, 0, 0);
		}
		// settle waits for the cubes to stop moving and then three more frames, so the repainted
		// screen has reached the display.
		Simulator.settle();
		SimulatedSiftable cube = window.siftablesSet.siftables.get(0);
		// Image 0 has two pixels. Turned a quarter and scaled 16 times at (32, 32), it covers x 32
		// to 48 and y 32 to 64. The red pixel fills the lower half, so (40, 56) is red. The key
		// pixel is not drawn, so (40, 40) stays dark, and (56, 56) lies outside the image.
		Color red = Simulator.shownColor(cube, 40, 56);
		assertTrue(red.toString(), red.getRed() > 200 && red.getBlue() < 40);
		assertTrue(Simulator.shownColor(cube, 40, 40).getRed() < 40);
		assertTrue(Simulator.shownColor(cube, 56, 56).getRed() < 40);
	}

	@Test
	public void theVersionButtonTakesThreeNumbersAndRefusesOtherText() throws Exception {
		// Matches the button's label, which shows the current version as three dot-separated
		// integers, each of which may be negative.
		AbstractButton button = Simulator.button("-?\\d+\\.-?\\d+\\.-?\\d+");
		answer(button, "1.2.3");
		assertEquals("1.2.3", button.getText());
		assertEquals("1.2.3", Simulator.prefs().get("firmwareVersion", null));
		try (Simulator.Host host = new Simulator.Host()) {
			host.send(1, 4, 0, 63);
			// The version query, opcode 63 to cube 0, is answered by a -115 report that carries
			// the three numbers just set.
			assertArrayEquals(new byte[] {0, 0, -115, 1, 2, 3}, host.await(0, 0, -115));
		}
		// Text that is not three numbers is refused: the label, the stored version and the set's
		// version all stay at 1.2.3.
		answer(button, "1.x.3");
		assertEquals("1.2.3", button.getText());
		assertArrayEquals(new byte[] {1, 2, 3}, window.siftablesSet.getFirmwareVersion());
	}

	/**
	 * Fills in the input dialog that the button opens and confirms it by setting the pane's value
	 * to OK.
	 */
	private void answer(AbstractButton button, final String text) throws Exception {
		final JOptionPane pane = Simulator.dialogOf(button, JOptionPane.class);
		Simulator.onEventThread(new Runnable() {
			public void run() {
				pane.setInputValue(text);
				pane.setValue(JOptionPane.OK_OPTION);
			}
		});
	}

	@Test
	public void theBackgroundSelectorListsTheBackgroundsAndSetsOne() throws Exception {
		final JComboBox selector = Simulator.find(JComboBox.class);
		// File.list gives no set order, so the files are sorted before the comparison; the
		// selector must list them in that sorted order.
		String[] files = new File("assets/backgrounds").list();
		Arrays.sort(files);
		Object[] items = new Object[selector.getItemCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = selector.getItemAt(i);
		}
		assertArrayEquals(files, items);
		// With bg cleared, the non-null check proves that the selection loaded a background.
		window.simulatorView.bg = null;
		Simulator.onEventThread(new Runnable() {
			public void run() {
				selector.setSelectedItem(selector.getItemAt(0));
			}
		});
		assertNotNull(window.simulatorView.bg);
		assertEquals(1400, window.simulatorView.bg.width);
	}

	@Test
	public void frameCaptureSavesEachRepaint() throws Exception {
		File frames = new File("frames");
		// Files modified from one second before the repaints on count as saved by this test; older
		// frames in the folder are ignored.
		long start = System.currentTimeMillis() - 1000;
		SimulatedSiftable cube = window.siftablesSet.siftables.get(1);
		Main.frameCapture = true;
		try {
			cube.repaint();
			cube.repaint();
		} finally {
			// Reset in finally so that a failing repaint cannot leave capture on for later tests.
			Main.frameCapture = false;
		}
		int saved = 0;
		for (File f : frames.listFiles()) {
			if (f.lastModified() >= start) {
				// Each name holds a frame number and the id of cube 1, the cube that repainted.
				assertTrue(f.getName(), f.getName().matches("frame\\d+id1\\.tif"));
				saved++;
			}
		}
		assertEquals(2, saved);
	}
}
