/*
 * Draws the simulator each frame and turns mouse and keyboard input into actions on siftables.
 * draw() paints the background pushed back in depth, advances the animator, then has the siftable
 * set draw itself. mousePressed picks the siftable under the pointer and stores it in
 * selectedSiftable, which drag and release act on and release clears. Holding SHIFT turns a left
 * drag into a tilt, and holding A shakes the picked siftable until the key or the mouse button
 * goes up.
 */
package com.raltenex.simulator;

import processing.core.PApplet;
import processing.core.PImage;

import traer.animation.Animator;

public class SimulatorView extends PApplet
{
    private static final long serialVersionUID = 1L;
    /**
     * Frames per second passed to frameRate in setup; this also sets how often animator.tick runs,
     * since draw calls it once per frame.
     */
    private static final float FRAMERATE = 18f;

    String backgroundImageName;

    public Animator animator;

    SimulatedSiftablesSet siftablesSet;
    SimulatedSiftable selectedSiftable, lastSelectedSiftable;
    float mouseOffsetX, mouseOffsetY;
    PImage bg;

    /**
     * tiltMode and shaking record the active modes, while shift_down and a_down track only the
     * keys, so a mouse release ends a mode only when its key is no longer held.
     */
    private boolean tiltMode;
    private boolean shaking;
    private boolean shift_down, a_down;
    /**
     * Pointer position where tilting began; setTilt gets the offset from this point.
     */
    private int tiltStartMouseX;
    private int tiltStartMouseY;
    /**
     * Set only by a right press on a siftable, so a right release sends buttonRelease only after a
     * buttonPress was sent.
     */
    private boolean buttonPressed;

    public SimulatorView(String backgroundImageName)
    {
        this.backgroundImageName = backgroundImageName;
        animator = new Animator(0.8f);
    }

    @Override
    public void setup() {
        // 800 by 500 with the P3D renderer, which the z translations in draw need.
        size(800, 500, P3D);
        background(0);
        if (backgroundImageName != null) {
            bg = loadImage(backgroundImageName);
        }
        frameRate(FRAMERATE);

        noStroke();
    }

    @Override
    public void draw()
    {
        background(0);

        // Draw background
        pushMatrix();
        // Pushed 180 units back so the background sits behind the siftables, which are drawn 60
        // back; pushMatrix and popMatrix keep this shift off them.
        translate(0f, 0f, -180f);
        if (bg != null) {
            if ((width > bg.width) || (height > bg.height)) {
                background(0);
            }
            image(bg, -300, -110);
        }
        popMatrix();

        animator.tick();

        // Draw TUI
        lights();
        pointLight(128f, 128f, 128f, 200f, -150f, 0f);
        translate(0, 0, -60f);
        if (siftablesSet != null) siftablesSet.draw();
    }

    @Override
    public void keyTyped() {
        // key is the typed character: 1 lays the siftables on a grid, 2 scrambles them, and C, X
        // and Z act only on a picked siftable.
        switch(key) {
        case '1':
            siftablesSet.snapToGrid();
            break;
        case '2':
            siftablesSet.scramble();
            break;
        case 'c':
        case 'C':
            if (selectedSiftable != null)
                selectedSiftable.toggleFlip();
            break;
        case 'x':
        case 'X':
            if (selectedSiftable != null)
                selectedSiftable.rotateCounterClockwise();
            break;
        case 'z':
        case 'Z':
            if (selectedSiftable != null)
                selectedSiftable.rotateClockwise();
            break;
        }
    }

    @Override
    public void keyPressed() {
        // SHIFT starts tilt mode only while a siftable is picked and no tilt is running, and
        // records the pointer as the tilt origin; A starts shaking under the same rule. The
        // keyCode of the A key equals the char 'A'.
        switch (keyCode) {
        case SHIFT:
            shift_down = true;
            if (!tiltMode && selectedSiftable != null) {
                tiltMode = true;
                tiltStartMouseX = mouseX;
                tiltStartMouseY = mouseY;
                lastSelectedSiftable = selectedSiftable;
            }
            break;
        case 'A':
            a_down = true;
            if (!shaking && selectedSiftable != null) {
                shaking = true;
                selectedSiftable.shakeStart();
                lastSelectedSiftable = selectedSiftable;
            }
            break;
        }
    }

    @Override
    public void keyReleased() {
        switch (keyCode) {
        case SHIFT:
            shift_down = false;
            // The mode ends at once; the tilt reset goes to the picked siftable or, if none is
            // picked, to lastSelectedSiftable, which is kept while shaking still needs it.
            tiltMode = false;
            if (selectedSiftable != null) {
                selectedSiftable.resetTilt();
            } else if (lastSelectedSiftable != null) {
                lastSelectedSiftable.resetTilt();
                if (!shaking) {
                    lastSelectedSiftable = null;
                }
            }
            break;
        case 'A':
            a_down = false;
            shaking = false;
            if (selectedSiftable != null) {
                selectedSiftable.shakeEnd();
            } else if (lastSelectedSiftable != null) {
                lastSelectedSiftable.shakeEnd();
                if (!tiltMode) {
                    lastSelectedSiftable = null;
                }
            }
            break;
        }
    }

    @Override
    public void mousePressed() {
        // Walks zOrdering from its first entry and takes the first siftable that contains the
        // pointer; the return ends the search there, and a press on empty space picks nothing.
        for (SimulatedSiftable siftable: siftablesSet.zOrdering) {
            if (siftable.contains(mouseX, mouseY)) {
                cursor(HAND);
                // Keeping the grab offset lets the drag move the siftable without snapping its
                // position to the pointer.
                mouseOffsetX = mouseX - siftable.position.x();
                mouseOffsetY = mouseY - siftable.position.y();
                siftable.moveToTop();

                if (mouseButton == RIGHT) {
                    buttonPressed = true;
                    siftable.buttonPress();
                }

                selectedSiftable = siftable;
                siftablesSet.moveToTop(siftable);
                // A key held since an earlier press starts its mode on this tile too.
                if (tiltMode) {
                    tiltStartMouseX = mouseX;
                    tiltStartMouseY = mouseY;
                }
                if (shaking) {
                    siftable.shakeStart();
                }
                return;
            }
        }
    }

    @Override
    public void mouseDragged() {
        if (selectedSiftable != null) {
            if ((tiltMode) && (mouseButton == LEFT)) {
                cursor(CROSS);
                // The tilt is the pointer's offset from the tilt origin: 30 right and 10 up gives
                // setTilt(30, -10).
                selectedSiftable.setTilt(mouseX - tiltStartMouseX, mouseY - tiltStartMouseY);
            } else if (mouseButton == LEFT) {
                cursor(HAND);
                selectedSiftable.position.setValue(mouseX - mouseOffsetX, mouseY - mouseOffsetY);
            }
        }
    }

    @Override
    public void mouseReleased() {
        // Applies the last pointer position first, so a release point that no drag event reported
        // still moves or tilts the siftable.
        mouseDragged();

        if (selectedSiftable != null) {
            cursor(ARROW);

            if (buttonPressed && mouseButton == RIGHT) {
                selectedSiftable.buttonRelease();

            } else if (mouseButton == LEFT) {
                if (tiltMode) {
                    selectedSiftable.resetTilt();
                }
                if (shaking) {
                    selectedSiftable.shakeEnd();
                }
            }
        } else if (lastSelectedSiftable != null) {
            cursor(ARROW);

            if (buttonPressed && mouseButton == RIGHT) {
                lastSelectedSiftable.buttonRelease();

            } else if (mouseButton == LEFT) {
                if (tiltMode) {
                    lastSelectedSiftable.resetTilt();
                }
                if (shaking) {
                    lastSelectedSiftable.shakeEnd();
                }
            }
        }

        // A mode whose key is still held survives the release and restarts on the next press.
        if (!shift_down) {
            tiltMode = false;
        }
        if (!a_down) {
            shaking = false;
        }

        buttonPressed = false;
        selectedSiftable = null;
        lastSelectedSiftable = null;
    }

    public void setBackgroundImage(String path) {
        bg = loadImage(path);
    }

}
