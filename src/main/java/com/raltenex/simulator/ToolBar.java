/*
 * Declares ToolBar, a JPanel subclass that adds nothing of its own.
 */
package com.raltenex.simulator;

import javax.swing.JPanel;

public class ToolBar extends JPanel
{
}
