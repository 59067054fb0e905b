package com.raltenex.simulator;

import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

@SuppressWarnings("unused")
public class Main {

	static final int NUM_SIFTABLES = 3;

	static final Logger logger = Logger.getLogger("com.raltenex.simulator");
	static SimulatorWindow simulatorWindow;

	final static String bgImageName = "assets/backgrounds/cherry_large.jpg";

	public final static String INCOMING_OPCODE_FILE = "config/sift_incoming_opcodes.properties";

	/**
	 * Read by SimulatedSiftable.repaint, which saves every repainted screen to a file when this is
	 * set.
	 */
	public static boolean frameCapture = false;

	/**
	 * Create the GUI and show it. For thread safety,
	 * invoke this from the event dispatch thread.
	 */
	private static void createAndShowGUI(int portNumber) {
		// Create and set up the window.
		SimulatorView simulatorView = new SimulatorView(bgImageName);
		// The view is started before the siftables are added, since their screens are made by its
		// renderer; and at the size its setup asks for, so that the 3D view starts at that size.
		simulatorView.setSize(800, 500);
		simulatorView.init();
		SimulatedSiftablesSet siftablesSet =
				new SimulatedSiftablesSet(simulatorView);
		// The view and the set refer to each other. The link is made before any siftables are
		// added and snapped to the grid.
		simulatorView.siftablesSet = siftablesSet;
		siftablesSet.addSiftables(NUM_SIFTABLES, false);
		siftablesSet.snapToGrid();
		simulatorWindow = new SimulatorWindow(siftablesSet, simulatorView, portNumber);
	}


	private static CommandLine parseOptions(String args[]) {
		Options options = new Options();
		options.addOption("p", true, "port number");
		options.addOption("f", false, "frame capture mode");

		CommandLineParser parser = new GnuParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse( options, args);
		}
		catch (ParseException exp) {
			System.err.println( "Error: " + exp.getMessage() );
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "siftulator", options );
			// A parse error prints usage and exits with status 1, so callers never receive a null
			// result.
			System.exit(1);
		}
		return cmd;
	}


	/**
	 * Without -p the port stays 0. A non-numeric -p value makes Integer.valueOf throw
	 * NumberFormatException before any window is created.
	 */
	public static void main(String args[]) {

		// initialize port number and flag
		int portNumber = 0;

		// parse command options
		CommandLine cmd = parseOptions(args);
		if (cmd.hasOption("p")) {
			portNumber = Integer.valueOf(cmd.getOptionValue("p"));
		}
		if (cmd.hasOption("f")) {
			frameCapture = true;
		}

		// The anonymous Runnable may only capture a final local, so the port is copied into one.
		final int finalPortNumber = portNumber;

		// Schedule a job for the event dispatch thread:
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI(finalPortNumber);
			}
		});

	}

}
