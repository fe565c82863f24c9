/*
 * Provides static helpers for a Nokia full-screen canvas: building sprite frames from images,
 * drawing clipped frames and translucent overlays, and playing audio. An Actor carries a sprite:
 * attackTarget holds the Image, frameX_offset and frameY_offset the frame size, and attributes the
 * source rectangle; createFrame and loadImage fill these and drawSprite reads them. initPlayers
 * must run before playTrack, stopTrack or setVolume, which swallow every exception, so earlier
 * calls do nothing. paintScreen centres a fixed 176x208 area and hands drawing to
 * GameCanvas.paintGame.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class GameScreen extends FullCanvas {

    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static final Font defaultFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font secondaryFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Player players[];
    public static int currentTrack = -1;

    public static Actor getFrame(Actor actor, int transform) {
        return actor;
    }

    /**
     * Shares the source Image and picks one cell of a grid of equal frames; for example column 2,
     * row 1 of 16x16 frames gives source origin (32,16). Products above 32767 wrap when cast to
     * short.
     */
    public static Actor createFrame(Actor actor, int frameCol, int frameRow, int frameWidth, int frameHeight) {

        Actor frame = new Actor();
        frame.typeId = 0;
        frame.attackTarget = actor.attackTarget;
        frame.frameX_offset = (short) frameWidth;
        frame.frameY_offset = (short) frameHeight;

        final short x = (short) (frameCol * frameWidth),
                y = (short) (frameRow * frameHeight);
        frame.attributes = new short[4];
        frame.attributes[0] = x;
        frame.attributes[1] = y;
        frame.attributes[2] = (short) frameWidth;
        frame.attributes[3] = (short) frameHeight;
        return frame;
    }

    /**
     * Wraps a whole resource image as one frame with source origin (0,0); errors from reading or
     * decoding propagate to the caller.
     */
    public static Actor loadImage(String name) throws Exception {

        Actor image = new Actor();
        image.typeId = 0;
        byte data[] = GameCanvas.readResource(name);

        image.attackTarget = Image.createImage(data, 0, data.length);
        data = null;

        image.frameX_offset = (short) ((Image) image.attackTarget).getWidth();
        image.frameY_offset = (short) ((Image) image.attackTarget).getHeight();

        image.attributes = new short[4];
        image.attributes[0] = (short) 0;
        image.attributes[1] = (short) 0;
        image.attributes[2] = image.frameX_offset;
        image.attributes[3] = image.frameY_offset;
        return image;
    }

    public static void initPlayers() {

        if (players != null) {
            // Stops the old music and closes the old players before the array is replaced, so
            // they do not keep playing or hold their audio unreachable.
            stopTrack(0);
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].close();
                }
            }
        }

        // Slot 0 is looping MIDI music, slots 1 to 3 are one-shot WAV effects and slot 4 is
        // one-shot MIDI.
        players = new Player[5];

        // A failure here leaves the remaining slots null; later calls on them throw
        // NullPointerException, which those methods catch.
        try {

            players[0] = Manager.createPlayer(GameCanvas.openResource("b0"), "audio/midi");
            players[0].setLoopCount(-1);

            players[1] = Manager.createPlayer(GameCanvas.openResource("b2"), "audio/x-wav");
            players[1].setLoopCount(1);

            players[2] = Manager.createPlayer(GameCanvas.openResource("b1"), "audio/x-wav");
            players[2].setLoopCount(1);

            players[3] = Manager.createPlayer(GameCanvas.openResource("b3"), "audio/x-wav");
            players[3].setLoopCount(1);

            players[4] = Manager.createPlayer(GameCanvas.openResource("b4"), "audio/midi");
            players[4].setLoopCount(1);

        } catch (MediaException mediaException) {
        } catch (IOException ioexception) {
        } catch (Exception exception) {
        }

        // Starts the music only when settings[0] is set.
        playTrack(0, -1);
    }

    /**
     * Clips to a frame-sized box at (x,y) and shifts the whole image by the source origin so only
     * that cell shows; with origin (32,16) and x=10, the image is drawn at x=-22, exposing columns
     * 32 to 47. The caller's clip is restored afterwards.
     */
    public static void drawSprite(Actor actor, Graphics g, int x, int y) {

        final int xc = g.getClipX();
        final int yc = g.getClipY();
        final int wc = g.getClipWidth();
        final int hc = g.getClipHeight();
        g.clipRect(x, y, actor.frameX_offset, actor.frameY_offset);
        g.drawImage((Image) actor.attackTarget, x - actor.attributes[0], y - actor.attributes[1], Graphics.TOP | Graphics.LEFT);
        g.setClip(xc, yc, wc, hc);
    }

    public static void paintOverlay(Graphics g, int x, int y, int w, int h, int color) {
        // color is ARGB, so the alpha byte lets what is under the rectangle show through.
        int rgb[] = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = color;
        }
        // Allocates w*h ints on every call, so large overlays cost memory each frame.
        g.drawRGB(rgb, 0, w, x, y, w, h, true);
    }

    /**
     * Level follows VolumeControl's 0 to 100 scale; a missing player or control is ignored.
     */
    public static void setVolume(int index, int level) {
        try {
            ((VolumeControl) players[index].getControl("VolumeControl")).setLevel(level);
        } catch (Exception e) {
        }
    }

    public static void vibrate(int duration) {
        GameCanvas.display.vibrate(duration);
    }

    public static void playTrack(int index, int loop) {

        try {
            // music is stopped before a sound effect plays
            if (index != 0 && GameCanvas.settings[0] && players[0].getState() == Player.STARTED) {
                players[0].stop();
            }
        } catch (Exception e) {
        }

        try {
            // settings[0] gates music (index 0), and settings[1] gates all other
            // sounds.
            if (index == 0 && GameCanvas.settings[0]
                    || (index != 0 && GameCanvas.settings[1])) {
                players[index].start();
            }
        } catch (Exception e) {
        }

    }

    public void onPointerPressed(int pressX, int pressY) {
    }

    /**
     * Only stops the player, so a later start resumes it.
     */
    public static void stopTrack(int index) {
        try {
            players[index].stop();
        } catch (Exception exception) {
        }
    }

    /**
     * Offsets are computed once, on the first paint; a 240x320 screen gives offsetX 32 and offsetY
     * 56.
     */
    public void paintScreen(Graphics g) {

        // centre the 176x208 game area on the screen
        if (screenWidth == 0) {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            offsetX = (screenWidth - 176) / 2;
            offsetY = (screenHeight - 208) / 2;
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        g.translate(offsetX, offsetY);
        // These four fills cover the left, right, top and bottom strips outside the game area, in
        // translated coordinates.
        g.fillRect(-offsetX, -offsetY, offsetX, screenHeight);
        g.fillRect(176, -offsetY, offsetX, screenHeight);
        g.fillRect(0, -offsetY, screenWidth - 2 * offsetX, offsetY);
        g.fillRect(0, 208, screenWidth - 2 * offsetX, offsetY);

        // The clip is set after translating, so paintGame draws in 0..175 by 0..207 and cannot
        // reach the borders.
        g.setClip(0, 0, 176, 208);
        GameCanvas.paintGame(g);

        // Undoes the translation so the next paint starts from the screen origin.
        g.translate(-offsetX, -offsetY);
    }

    public static void updateFrame(int updateInc) {
    }
}
