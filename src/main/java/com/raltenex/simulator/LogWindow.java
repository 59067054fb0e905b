/*
 * A Swing frame with a scrolling monospaced text area that shows lines appended while it is
 * visible.
 */
package com.raltenex.simulator;

import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// LogWindow
//
// A window that shows appended lines of text while it is visible.
//
class LogWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	private JTextArea textArea;
	private JScrollPane scrollPane;
	int length;

	public LogWindow() {
		super("");
		textArea = new JTextArea();
		scrollPane = new JScrollPane(textArea);
		length = 0;
		setSize(600, 300);
		textArea.setFont(new Font("Courier", Font.PLAIN, 13));
		add(scrollPane);
	}

	public void clear() {
		textArea.setText("");
	}

 	public void scrollToMostRecent() {
		textArea.setCaretPosition(textArea.getDocument().getLength());
	}

	public void appendInfo(String s) {
		// Lines passed while the frame is hidden are dropped, not buffered; setting the caret to
		// the document's length makes the scroll pane follow the newest line.
		if (isVisible()) {
			textArea.append(s + "\n");
			this.validate();
			scrollToMostRecent();
		}
	}
}
