package com.raltenex.simulator;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;

import processing.core.PImage;

/**
 * The simulator, started once for all tests as a user starts it (Main, on a free port), and a
 * host on its firmware port.
 */
class Simulator {

	static int port;
	private static SimulatorWindow window;

	/**
	 * A bundle of four images: raw, red then the transparency key; paletted 3x3 with 3-bit
	 * indices that straddle bytes (red green blue / white black red / green blue white); paletted
	 * with a bad index; raw, blue. The four file lengths after the count are not read.
	 */
	static final int[] BUNDLE = {0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			'R', 2, 0, 1, 0, 0xe0, 94,
			'C', 3, 0, 3, 0, 5, 3, 0x00, 0xe0, 0x1c, 0x03, 0xff, 0x29, 0xc0, 0x53, 0x80,
			'C', 2, 0, 1, 0, 3, 2, 0x00, 0xe0, 0x1c, 0x30,
			'R', 1, 0, 1, 0, 0x03};
	/** The folder holding BUNDLE, remembered as the assets folder before the simulator starts. */
	static File assets = new File("target/test-assets").getAbsoluteFile();
	static PImage[] imagesAtStart;

	static synchronized SimulatorWindow window() throws Exception {
		Assume.assumeTrue("the 3D view needs JOGL's x86-64 natives",
				System.getProperty("os.arch").matches("amd64|x86_64"));
		if (window == null) {
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			assets.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(assets, "test.sftbndl"))) {
				for (int b : BUNDLE) {
					out.write(b);
				}
			}
			prefs().clear();
			prefs().put("lastDirectory", assets.getPath());
			Main.main(new String[] {"-p", "" + port});
			long end = System.currentTimeMillis() + 30000;
			while (Main.simulatorWindow == null || Main.simulatorWindow.simulatorView.frameCount < 5) {
				assertTrue("the simulator did not start", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
			window = Main.simulatorWindow;
			imagesAtStart = window.siftablesSet.images;
		}
		return window;
	}

	static Preferences prefs() {
		return Preferences.userNodeForPackage(SimulatorWindow.class);
	}

	/** The toolbar's controls. */
	static Component[] toolbar() {
		return ((java.awt.Container) ((java.awt.BorderLayout) window.getContentPane().getLayout())
				.getLayoutComponent(java.awt.BorderLayout.PAGE_START)).getComponents();
	}

	/** The toolbar button whose text matches this pattern. */
	static AbstractButton button(String pattern) {
		for (Component c : toolbar()) {
			if (c instanceof AbstractButton && ((AbstractButton) c).getText().matches(pattern)) {
				return (AbstractButton) c;
			}
		}
		return null;
	}

	/** Clicks a button that opens a modal dialog, and finds this part of the dialog. */
	static <T> T dialogOf(final AbstractButton button, Class<T> type) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w instanceof javax.swing.JDialog && w.isShowing()) {
					for (Component c : ((javax.swing.JDialog) w).getContentPane().getComponents()) {
						if (type.isInstance(c)) {
							return type.cast(c);
						}
					}
				}
			}
			Thread.sleep(50);
		}
		fail("no dialog with a " + type.getSimpleName());
		return null;
	}

	/** Runs this on the event thread and waits for what it set off there. */
	static void onEventThread(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	static <T> T find(Class<T> type) {
		for (Component c : toolbar()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
		}
		return null;
	}

	/** Clicks the toolbar button with this label, on the event thread. */
	static void click(final String label) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button(java.util.regex.Pattern.quote(label)).doClick();
			}
		});
	}

	/** Whether every cube is headed for its cell of the grid: a row at 197.5 px steps. */
	static boolean onGrid() {
		java.util.List<SimulatedSiftable> cubes = window.siftablesSet.siftables;
		for (int i = 0; i < cubes.size(); i++) {
			if (cubes.get(i).position.getXTarget() != 197.5f * i || cubes.get(i).position.getYTarget() != 0) {
				return false;
			}
		}
		return true;
	}

	/** Waits until every cube has reached its place, turn and tilt, then for a few more frames. */
	static void settle() throws Exception {
		SimulatorView view = window().simulatorView;
		long end = System.currentTimeMillis() + 10000;
		for (SimulatedSiftable s : window().siftablesSet.siftables) {
			while (Math.abs(s.position.x() - s.position.getXTarget()) > 0.01
					|| Math.abs(s.position.y() - s.position.getYTarget()) > 0.01
					|| Math.abs(s.tilt.x() - s.tilt.getXTarget()) > 0.01
					|| Math.abs(s.tilt.y() - s.tilt.getYTarget()) > 0.01
					|| Math.abs(s.rotation.getValue() - s.rotation.getTarget()) > 0.001) {
				assertTrue("the cubes did not settle", System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		}
		int frame = view.frameCount;
		while (view.frameCount < frame + 3) {
			Thread.sleep(20);
		}
	}

	/**
	 * The colour the view shows at (x, y) on a cube's screen, read off the display. The view's
	 * camera shows the screen's plane, 30 px behind the view's own, scaled about the view's
	 * centre; the screen starts 28 px into the cube.
	 */
	static java.awt.Color shownColor(SimulatedSiftable cube, int x, int y) throws Exception {
		SimulatorView view = window().simulatorView;
		double eye = view.height / 2 / Math.tan(Math.PI / 6);
		double scale = eye / (eye + 30);
		java.awt.Point origin = view.getLocationOnScreen();
		double shownX = view.width / 2 + (cube.position.x() + 28 + x - view.width / 2) * scale;
		double shownY = view.height / 2 + (cube.position.y() + 28 + y - view.height / 2) * scale;
		return new java.awt.Robot().getPixelColor(origin.x + (int) shownX, origin.y + (int) shownY);
	}

	/** A host connected to the firmware port: sends bundles SLIP-framed, decodes what comes back. */
	static class Host implements AutoCloseable {
		final Socket socket;
		final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();

		Host() throws Exception {
			socket = new Socket("127.0.0.1", port);
			Thread reader = new Thread() {
				public void run() {
					read();
				}
			};
			reader.setDaemon(true);
			reader.start();
			// The server has taken the connection once it answers a request.
			send(1, 99, -1, 8);
			await(99, -1, 9);
			Thread.sleep(200);
			frames.clear();
		}

		private void read() {
			try {
				InputStream in = socket.getInputStream();
				java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
				boolean escaped = false;
				for (int b; (b = in.read()) >= 0; ) {
					if (escaped) {
						frame.write(b == 0xdc ? 0xc0 : 0xdb);
						escaped = false;
					} else if (b == 0xdb) {
						escaped = true;
					} else if (b != 0xc0) {
						frame.write(b);
					} else if (frame.size() > 0) {
						frames.add(frame.toByteArray());
						frame.reset();
					}
				}
			} catch (IOException e) {
				// the connection was closed
			}
		}

		void send(int... bundle) throws Exception {
			byte[] data = new byte[bundle.length];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) bundle[i];
			}
			sendRaw(window().firmware.slipEncode(data));
		}

		void sendRaw(byte[] raw) throws IOException {
			socket.getOutputStream().write(raw);
			socket.getOutputStream().flush();
		}

		/** The next frame, or null when none comes within two seconds. */
		byte[] next() throws InterruptedException {
			return frames.poll(2, TimeUnit.SECONDS);
		}

		/** Waits for frames that start with each of these, in any order, passing over others. */
		void awaitAll(int[]... starts) throws InterruptedException {
			java.util.List<int[]> left = new java.util.ArrayList<int[]>(Arrays.asList(starts));
			long end = System.currentTimeMillis() + 5000;
			for (byte[] f; !left.isEmpty()
					&& (f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
				for (int[] start : left) {
					if (startsWith(f, start)) {
						left.remove(start);
						break;
					}
				}
			}
			if (!left.isEmpty()) {
				fail("no frame starting " + Arrays.toString(left.get(0)));
			}
		}

		/** Waits for a frame that starts with these bytes, passing over others. */
		byte[] await(int... start) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			for (byte[] f; (f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
				if (startsWith(f, start)) {
					return f;
				}
			}
			fail("no frame starting " + Arrays.toString(start));
			return null;
		}

		static boolean startsWith(byte[] frame, int... start) {
			if (frame.length < start.length) {
				return false;
			}
			for (int i = 0; i < start.length; i++) {
				if (frame[i] != (byte) start[i]) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
