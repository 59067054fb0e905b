/*
 * Holds the simulated siftables and the images they can show. Siftables are added and removed only
 * at the end of the list, and each new one is given the count before it was added, which matches
 * its index; getById looks siftables up by that index. Every add or remove also queues a paired or
 * unpaired MessageBundle on outbox, and draw() paints the siftables in zOrdering's order, where
 * moveToTop puts one last. setAssetsDirectory picks a bundle file and decodes it into images, one
 * PImage per asset, from 8-bit 3-3-2 colors that are either stored raw or packed as palette
 * indexes.
 */
package com.raltenex.simulator;

import com.raltenex.simulator.firmware.MessageBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import processing.core.PImage;

public class SimulatedSiftablesSet
{
    /**
     * Encoded 8-bit color that marks a transparent pixel: a pixel or palette entry equal to it
     * gets alpha 0, and any other value gets alpha 255.
     */
    static final byte TRANSPARENCY_KEY = 94;

    /**
     * Position in this list is the value handed to the siftable at creation, because adds append
     * and removals take the last entry.
     */
    public List<SimulatedSiftable> siftables;
    /**
     * Unbounded, so add never blocks; it gets one paired message per added siftable and one
     * unpaired message per removed one, in the order those events happen.
     */
    public LinkedBlockingQueue<MessageBundle> outbox;

    /**
     * The same siftables as siftables, kept in the order draw() paints them.
     */
    List<SimulatedSiftable> zOrdering;
    private SimulatorView view;

    /**
     * Decoded assets of the last loaded bundle, indexed by their order in the file; each load
     * replaces the array, and it is null before any load.
     */
    PImage[] images;

    /**
     * Three version bytes, all zero until setFirmwareVersion parses a valid string.
     */
    private byte[] firmwareVersion = {0, 0, 0};

    public SimulatedSiftablesSet(SimulatorView view) {
        // Copy-on-write lists let the view's draw loop and the toolbar handlers iterate while
        // siftables are added or removed, without ConcurrentModificationException; each loop walks
        // a snapshot.
        this.siftables = new CopyOnWriteArrayList<SimulatedSiftable>();
        this.zOrdering = new CopyOnWriteArrayList<SimulatedSiftable>();
        this.view = view;
        this.outbox = new LinkedBlockingQueue<MessageBundle>();
    }

    public void moveToTop(SimulatedSiftable siftable) {
        // Removing first keeps each siftable in the list once; without it, a second add would
        // paint the same siftable twice.
        zOrdering.remove(siftable);
        zOrdering.add(siftable);
    }

    public void draw() {
        for (SimulatedSiftable s : zOrdering) {
            s.draw();
        }
    }

    public void addSiftable(boolean wiggle) {
        // A new siftable starts centered horizontally and 200 units above the view's top edge, and
        // gets the current count as its last argument, e.g. 4 when four exist, which is its index
        // after the add.
        SimulatedSiftable siftable = new SimulatedSiftable(this, view, view.width/2, -200, siftables.size());
        siftables.add(siftable);
        zOrdering.add(siftable);
        outbox.add(siftable.pairedMessage());
        if (wiggle) {
            siftable.scramble();
        }
    }

    public void removeSiftable() {
        // Always takes the last siftable, so the remaining ones keep their indexes; on an empty
        // set the index is -1 and remove throws IndexOutOfBoundsException.
        SimulatedSiftable siftable = siftables.remove(siftables.size()-1);
        zOrdering.remove(siftable);
        outbox.add(siftable.unpairedMessage());
    }

    public void removeSiftables(int num) {
        for (int i=0; i<num; i++) {
            removeSiftable();
        }
    }

    public void addSiftables(int num, boolean wiggle) {
        for (int i=0; i<num; i++) {
            addSiftable(wiggle);
        }
    }

    public void setNumSiftables(int num, boolean wiggle) {
        // Adds or removes the difference from the current count: going from 3 to 5 adds two at the
        // end, going from 5 to 2 removes the last three, and an equal count does nothing.
        int delta = num - siftables.size();
        if (delta > 0) {
            addSiftables(delta, wiggle);
        } else if (delta < 0) {
            removeSiftables(-delta);
        }
    }

    /**
     * Lays siftables out row by row from the top-left, SIZE plus a 13.5 margin apart. A row ends
     * when the next cell would not fit before the right edge, and the layout ends when the rows
     * run out or every siftable is placed; any extra siftables keep their targets.
     */
    public void snapToGrid() {
        // One iterator is shared by both loops, so each siftable is placed once, in list order.
        Iterator<SimulatedSiftable> i = siftables.iterator();
        float margin = 13.5f;
        for (float y=0; y < view.height-SimulatedSiftable.SIZE && i.hasNext(); y += SimulatedSiftable.SIZE+margin) {
            for (float x=0; x<view.width-SimulatedSiftable.SIZE && i.hasNext(); x += SimulatedSiftable.SIZE+margin) {
                SimulatedSiftable siftable = i.next();
                siftable.position.setTarget(x, y);
                siftable.setRotation(0);
            }
        }
    }

    public void scramble() {
        for (SimulatedSiftable siftable : siftables) {
            siftable.scramble();
        }
    }

    /**
     * Ids as decimal strings, in list order.
     */
    public String[] ids() {
        String[] ids = new String[siftables.size()];
        for (int i=0; i<ids.length; i++) {
            ids[i] = Integer.toString(siftables.get(i).id);
        }
        return ids;
    }

    public void setAssetsDirectory(File assetsDirectory) {
        // Bundle files are those ending in .sftbndl, except hidden names that start with a dot;
        // listFiles gives null when the path is not a readable directory, and then nothing
        // changes.
        File[] assetsFiles = assetsDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !(name.startsWith(".")) && name.endsWith(".sftbndl");
            }
        });
        if (assetsFiles == null) {
            return;
        }

        // Files are tried in whatever order listFiles returns, which the platform does not fix.
        // The first file that loads ends the loop; a failure, including a missing file, prints a
        // warning and moves on to the next.
        for (int i=0; i<assetsFiles.length; i++) {
            String fileName = assetsFiles[i].getPath();
            try {
                loadSiftBundle(fileName);
                break;
            } catch (IOException e) {
                System.err.println("Warning: could not load " + fileName);
                // continue, trying to load other asset bundle files
            }
        }
    }

    /**
     * Looks up by list index, so an id works here only where it equals the siftable's position; an
     * out-of-range id throws IndexOutOfBoundsException.
     */
    public Siftable getById(int id) {
        return siftables.get(id);
    }

    public void repaint() {
        for (SimulatedSiftable siftable : siftables) {
            siftable.repaint();
        }
    }

    public void reset() {
        for (SimulatedSiftable siftable : siftables) {
            siftable.reset();
        }
    }

    /**
     * Bundle layout as read here: a 3-byte header whose bytes 1 and 2 hold the asset count
     * little-endian, then four bytes per asset, then each image in turn.
     */
    private void loadSiftBundle(String filename) throws IOException {
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
            System.err.println("Error: " + filename + " could not be found");
            // Rethrown so setAssetsDirectory treats a missing file like any other failed load.
            throw e;
        }

        byte[] header = new byte[3];
        inputStream.read(header);
        // The low byte is masked and the high byte sign-extended: bytes 0x03, 0x00 give 3, while a
        // high byte of 0x80 or more gives a negative count, which is rejected below.
        int numFiles = ((header[2] << 8) | (header[1] & 0xFF));
        if (numFiles < 0) {
            inputStream.close();
            throw new IOException("invalid asset count in " + filename);
        }
        Logger.global.info("asset files: " + numFiles);

        images = new PImage[numFiles];

        byte[] fileLengths = new byte[numFiles * 4];
        // The table is read as one block to move the stream to the first image; the loop finds
        // where each image ends from that image's own header.
        inputStream.read(fileLengths);

        for (int i=0; i<numFiles; i++){
            try {
                // A failed image becomes an empty PImage, so the images after it keep their
                // indexes.
                images[i] = loadSiftImage(inputStream);
            } catch (IOException e) {
                System.err.println("Warning: could not load " + filename);
                images[i] = new PImage();
            }
        }

        inputStream.close();
    }

    /**
     * Decodes one image at the stream's position. After the 5-byte header come either width*height
     * raw color bytes or a palette block: a count byte, a bits-per-index byte, the palette, then
     * the packed indexes. A bad type, size or palette info returns an empty PImage, and an
     * out-of-range palette index throws.
     */
    private PImage loadSiftImage(FileInputStream inputStream) throws IOException {
        // next five bytes are type+width+height data
        byte[] fileInfo = new byte[5];
        inputStream.read(fileInfo);

        // 'R' means raw and 'C' means compressed; any other type byte gives an empty image.
        if (fileInfo[0] != 'R' && fileInfo[0] != 'C') {
            System.err.println("Error: invalid header for image");
            return new PImage();
        }

        // Sizes are little-endian 16-bit values with a sign-extended high byte: 0x40, 0x01 give
        // 320, and a high byte of 0x80 or more is negative and refused below.
        int width = ((fileInfo[2] << 8) | (fileInfo[1] & 0xFF));
        int height = ((fileInfo[4] << 8) | (fileInfo[3] & 0xFF));

        if (width < 0 || height < 0) {
            System.err.println("Error: invalid size for image");
            return new PImage();
        }

        // ARGB keeps alpha 0 on transparent pixels; loadPixels must run before pixels is written
        // and updatePixels after.
        PImage image = view.createImage(width, height, PImage.ARGB);
        image.loadPixels();

        if (fileInfo[0] == 'R') {
            // RAW data
            byte[] data = new byte[width * height];
            inputStream.read(data);

            // Loop through image pixels
            for (int j=0; j<height; j++) {
                for (int i=0; i<width; i++) {
                    // Masked to 0..255 so the byte is read unsigned.
                    int pix = data[j*width+i] & 0xFF;
                    // Each byte is 3-3-2 RGB, with bits 7-5 red, 4-2 green and 1-0 blue, each
                    // scaled to 0..255. For 0xE3, red is 7*255/7=255, green is 0 and blue is
                    // 3*255/3=255.
                    int red = ((pix & 0xE0) >> 5) * 255 / 7;
                    int green = ((pix & 0x1C) >> 2) * 255 / 7;
                    int blue = (pix & 0x03) * 255 / 3;

                    if (pix == TRANSPARENCY_KEY) {
                        image.pixels[j*width + i] = color(red, green, blue, 0);
                    } else {
                        image.pixels[j*width + i] = color(red, green, blue);
                    }
                }
            }
        } else {
            // COMPRESSED data
            // next two bytes are palette info
            byte[] paletteInfo = new byte[2];
            inputStream.read(paletteInfo);

            // The palette size is a signed byte, so only 0..127 entries pass.
            if (paletteInfo[0] < 0) {
                System.err.println("Error: invalid palette for image");
                return new PImage();
            }

            byte[] palette = new byte[paletteInfo[0]];
            inputStream.read(palette);
            // With two or more entries, the second info byte is the number of bits per index; with
            // zero or one entry, that byte is itself the single color for every pixel.
            if (paletteInfo[0] > 1) {
                if (paletteInfo[1] < 1 || paletteInfo[1] > 8) {
                    System.err.println("Error: invalid palette for image");
                    return new PImage();
                }
                // Computed as a long because width*height*bits can pass the int range, then
                // rounded up to whole bytes: 10x10 at 3 bits is 300 bits, 300 % 8 is 4, so 308/8
                // gives 38 bytes.
                long numBits = (long) width * height * paletteInfo[1];
                if ((numBits % 8) != 0) {
                    numBits += 8;
                }
                byte[] imageData = new byte[(int) (numBits/8)];
                inputStream.read(imageData);

                int pix;
                // shiftByte counts the unread low bits left in imageData[byteIndex]; indexes are
                // packed from the high bit down.
                int shiftByte = 8;
                int index=0, byteIndex=0;
                // 2 << (bits-1) equals 2 to the power of bits, so the mask keeps the low bits: 3
                // bits gives 8-1=7, and 8 bits gives 256-1=255.
                int colorMask = (2 << (paletteInfo[1]-1)) - 1;

                // Loop through image pixels
                for (int j=0; j<height; j++) {
                    for (int i=0; i<width; i++) {
                        // The whole index fits in the current byte: shift it down to the low end,
                        // and move to the next byte once this one is used up.
                        if (shiftByte >= paletteInfo[1]) {
                            shiftByte -= paletteInfo[1];
                            index = (imageData[byteIndex] & 0xFF) >> (shiftByte);
                            index = index & colorMask;

                            if (shiftByte == 0) {
                                shiftByte = 8;
                                byteIndex++;
                            }
                        } else {
                            // The index straddles two bytes: the remaining low bits of this byte
                            // form its high part, shifted left by remBits, and the top remBits of
                            // the next byte fill the rest. At 3 bits, after indexes at shifts 5
                            // and 2 only 2 bits remain, so remBits is 1: the old byte's low two
                            // bits become bits 2-1, the next byte's top bit becomes bit 0, and 7
                            // bits stay unread.
                            int remBits = paletteInfo[1] - shiftByte;
                            shiftByte = 8 - remBits;
                            index = ((imageData[byteIndex] & 0xFF) << remBits) & colorMask;
                            byteIndex++;
                            index |= ((imageData[byteIndex] & 0xFF) >> shiftByte) & colorMask;
                        }
                        // A palette can hold fewer entries than the bits can address; the
                        // IOException makes loadSiftBundle use an empty image for this asset.
                        if (index >= palette.length) {
                            throw new IOException("invalid palette index in image");
                        }
                        // Palette bytes use the same 3-3-2 encoding as raw pixels.
                        pix = palette[index];
                        int red = ((pix & 0xE0) >> 5) * 255 / 7;
                        int green = ((pix & 0x1C) >> 2) * 255 / 7;
                        int blue = (pix & 0x03) * 255 / 3;

                        if (pix == TRANSPARENCY_KEY) {
                            image.pixels[j*width + i] = color(red, green, blue, 0);
                        } else {
                            image.pixels[j*width + i] = color(red, green, blue);
                        }
                    }
                }
            } else {
                // Single-color image: every pixel takes this one value.
                int pix = paletteInfo[1];
                int red = ((pix & 0xE0) >> 5) * 255 / 7;
                int green = ((pix & 0x1C) >> 2) * 255 / 7;
                int blue = (pix & 0x03) * 255 / 3;

                // Loop through image pixels
                for (int j=0; j<height; j++) {
                    for (int i=0; i<width; i++) {
                        if (pix == TRANSPARENCY_KEY) {
                            image.pixels[j*width + i] = color(red, green, blue, 0);
                        } else {
                            image.pixels[j*width + i] = color(red, green, blue);
                        }
                    }
                }
            }
        }

        image.updatePixels();
        return image;
    }

    /**
     * An ARGB pixel. The view's color() is not used: it answers 0 until the renderer has drawn its
     * first frame, and the remembered bundle is loaded at start, before that.
     */
    private static int color(int red, int green, int blue, int alpha) {
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Opaque pixel, alpha 255.
     */
    private static int color(int red, int green, int blue) {
        return color(red, green, blue, 255);
    }

    /**
     * Returns the held array itself, not a copy; setFirmwareVersion copies into it, so a reference
     * taken earlier sees later changes.
     */
    public byte[] getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Expects exactly three dot-separated signed bytes (-128..127); any other text leaves the
     * version unchanged.
     */
    public void setFirmwareVersion(String text) {
        String[] versionSplit = text.split("\\.");
        if (versionSplit.length == 3) {
            try {
                // All three parts are parsed before any is copied, so one bad part leaves the
                // whole version as it was; in 1.2.300, for example, 300 is outside the byte range.
                byte[] parsed = {new Byte(versionSplit[0]), new Byte(versionSplit[1]),
                        new Byte(versionSplit[2])};
                System.arraycopy(parsed, 0, firmwareVersion, 0, 3);
            } catch (NumberFormatException e) {
            }
        }
    }

}
