/*
 * Draws an animated splash logo from rectangle tables, fading four groups from white to their
 * colors as a frame counter rises. showNotify starts a thread whose run repaints one region every
 * 100 ms until frame reaches 100, then repaints fully and sends SELECT_COMMAND to the listener
 * kept by setCommandListener. A key press ends the animation early by dropping the thread
 * reference and jumping frame to 100, which paint draws as a "Please Wait..." screen. Since only
 * paint advances frame, the pace follows serviced repaints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

// Classe que representa a logo da splash.
// ao fim da animacao (ou ao pressionar uma tecla) avisa o listener com SELECT_COMMAND
public final class LogoSplashCanvas extends Canvas implements Runnable {

    /**
     * frame counts paint calls: 0 to 99 animate the logo, 100 or more draws the waiting screen.
     */
    private int frame,
            screenWidth,
            screenHeight,
            originX, originY;
    // retangulos no formato {x, y, largura, altura}
    //letras
    private byte spriteSetA[][] = {
                {1, 13, 12, 2}, {11, 12, 1, 1}, {11, 0, 3, 14},
                {16, 2, 3, 13},
                {17, 1, 3, 2}, {18, 0, 13, 2}, {29, 1, 3, 2}, {19, 7, 11, 2},
                {30, 2, 3, 13},
                {35, 1, 3, 14}, {36, 0, 3, 1}, {38, 1, 2, 1}, {38, 2, 3, 3}, {39, 5, 3, 3}, {40, 8, 3, 2}, {41, 10, 5, 3}, {42, 13, 3, 2}, {44, 8, 3, 2}, {45, 5, 3, 3}, {46, 2, 3, 3}, {47, 1, 2, 1}, {48, 0, 3, 1}, {49, 1, 3, 14},
                {54, 0, 3, 15},
                {57, 0, 9, 2}, {64, 1, 3, 2}, {65, 2, 3, 2}, {57, 13, 11, 2}, {65, 12, 1, 1}, {66, 3, 3, 11}, {71, 2, 3, 13}, {72, 1, 3, 2}, {73, 0, 13, 2}, {84, 1, 3, 2}, {85, 2, 3, 13}, {74, 7, 11, 2},
                {90, 0, 17, 2}, {97, 2, 3, 13},
                {108, 2, 1, 4}, {109, 1, 1, 1}, {109, 6, 1, 1}, {110, 0, 3, 1}, {110, 2, 1, 4}, {110, 7, 3, 1}, {111, 2, 1, 1}, {111, 4, 1, 1}, {112, 3, 1, 1}, {112, 5, 1, 1}, {113, 1, 1, 1}, {113, 6, 1, 1}, {114, 2, 1, 4},
                {70, 18, 5, 1}, {70, 19, 1, 2}, {72, 19, 1, 2}, {74, 19, 1, 2}, {76, 19, 1, 1}, {77, 18, 4, 1}, {77, 20, 4, 1}, {81, 19, 1, 1}, {83, 16, 1, 5}, {84, 18, 4, 1}, {84, 20, 4, 1}, {88, 19, 1, 1}, {90, 16, 1, 1}, {90, 18, 1, 3}, {92, 16, 1, 5}, {93, 20, 1, 1}, {96, 18, 1, 2}, {97, 20, 3, 1}, {99, 18, 1, 1}, {97, 17, 2, 3}};
    /**
     * Sets B, C and D make up the icon and are drawn with iconShift 1; their row counts match the
     * numSprites passed in paint (7, 10 and 15), and once shifted they fit the 24 by 35 region run
     * repaints after frame 26.
     */
    private byte spriteSetB[][] = {
                {4, 28, 1, 2}, {5, 26, 1, 6}, {6, 25, 7, 8}, {8, 24, 2, 1}, {13, 26, 1, 6}, {14, 28, 1, 2}, {7, 33, 5, 1}
            };
    private byte spriteSetC[][] = {
                {1, 16, 1, 6}, {2, 15, 1, 8}, {3, 14, 9, 9}, {4, 13, 7, 1}, {6, 12, 3, 1}, {12, 15, 1, 8}, {13, 16, 1, 6}, {3, 23, 4, 1}, {4, 24, 1, 1}, {11, 23, 1, 1}
            };
    private byte spriteSetD[][] = {
                {5, 7, 1, 4}, {6, 5, 1, 5}, {7, 4, 1, 6}, {8, 3, 1, 7}, {9, 2, 1, 9}, {10, 1, 1, 10}, {11, 1, 2, 11}, {13, 0, 1, 13}, {14, 0, 1, 14}, {15, 0, 1, 16}, {16, 1, 2, 17}, {18, 2, 2, 15}, {20, 3, 1, 13}, {21, 4, 1, 11}, {22, 6, 1, 7}
            };

    /**
     * Both keyPressed and run call this directly, so it must be set before the canvas gets keys or
     * finishes animating.
     */
    private CommandListener listener;
    /**
     * run keeps looping only while this still refers to its own thread, so assigning null or a new
     * thread stops an older loop.
     */
    private Thread animThread;

    public LogoSplashCanvas() {
        frame = 0;
        screenHeight = getHeight();
        screenWidth = getWidth();
        // 58 is half the 116-pixel letter width run repaints, centering the letters: a 240-pixel
        // screen gives 120 - 58 = 62.
        originX = (screenWidth / 2) - 58;
        originY = (screenHeight / 2);

    }

    /**
     * Clearing animThread makes run exit without notifying again, frame 100 selects the waiting
     * screen, and serviceRepaints paints it before the listener switches displays.
     */
    public final void keyPressed(int keyCode) {
        animThread = null;
        frame = 100;
        repaint();
        serviceRepaints();
        listener.commandAction(List.SELECT_COMMAND, this);
    }

    public final void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        listener = l;
    }

    public final void paint(Graphics g) {
        if (frame >= 100) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x0);
            g.drawString("Please Wait...", getWidth() >> 1, getHeight() >> 1, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            // Only the clip area is cleared, because run repaints just the letter or icon region.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // nivel de fade (0 a 10) de cada grupo conforme o frame
            int fadeLevels[] = new int[4];
            g.setColor(255, 255, 255);// clearcolor
            g.fillRect(clipX, clipY, clipWidth, clipHeight);
            // Each group ramps from level 0 to 10 over eleven frames: letters at frames 15 to 25,
            // icon layers from 45, 60 and 75; frame 20 gives the letters level 5.
            if (frame < 15)
            {
                fadeLevels[0] = 0;
            } else if ((frame >= 15) && (frame <= 25)) {
                fadeLevels[0] = frame - 15;
            } else {
                fadeLevels[0] = 10;
            }
            if (frame < 45)
            {
                fadeLevels[1] = 0;
            } else if ((frame >= 45) && (frame <= 55)) {
                fadeLevels[1] = frame - 45;
            } else {
                fadeLevels[1] = 10;
            }
            if (frame < 60)
            {
                fadeLevels[2] = 0;
            } else if ((frame >= 60) && (frame <= 70)) {
                fadeLevels[2] = frame - 60;
            } else {
                fadeLevels[2] = 10;
            }
            if (frame < 75)
            {
                fadeLevels[3] = 0;
            } else if ((frame >= 75) && (frame <= 85)) {
                fadeLevels[3] = frame - 75;
            } else {
                fadeLevels[3] = 10;
            }
            //desenhando as letras
            if (clipX != (originX + 40)) {
                // Skipped when the clip starts at originX + 40, where run's icon repaints begin.
                drawSpriteSet(g, spriteSetA, 71, 128, 128, 128, fadeLevels[0], 0);
            }
            // Icon layers are skipped when the clip starts at originX, the letter region; a clip
            // starting anywhere else draws both groups.
            if (clipX != originX) {
                drawSpriteSet(g, spriteSetB, 7, 0x2e, 0x02, 0x76, fadeLevels[1], 1);
                drawSpriteSet(g, spriteSetC, 10, 0x75, 0x58, 0xa5, fadeLevels[2], 1);

                drawSpriteSet(g, spriteSetD, 15, 0xc0, 0xb0, 0xe0, fadeLevels[3], 1);

            }
        }
        // Every paint, waiting-screen paints included, advances frame, so the 100 ms loop moves
        // one frame per serviced repaint.
        frame++;
    }

    /**
     * Fills the first numSprites rectangles of a set in one color blended toward white: level 0
     * gives white, level 10 the full color; red 128 at level 5 gives 5 * 127 / 10 + 128 = 191.
     */
    private void drawSpriteSet(Graphics g, byte[][] spriteSet, int numSprites, int red, int green, int blue, int fadeLevel, int iconShift) {
        // mistura a cor com branco conforme o nivel de fade
        g.setColor((10 - fadeLevel) * (255 - red) / 10 + red, (10 - fadeLevel) * (255 - green) / 10 + green, (10 - fadeLevel) * (255 - blue) / 10 + blue);
        for (int i = 0; i < numSprites; i++) {
            // With iconShift 1 the set moves 40 right and 35 up, into the icon rectangle that run
            // repaints after frame 26.
            g.fillRect(originX + spriteSet[i][0] + 40 * iconShift, originY + spriteSet[i][1] - 35 * iconShift, spriteSet[i][2],
                    spriteSet[i][3]);

        }
    }

    /**
     * Each showing starts a fresh thread; replacing animThread makes any earlier thread fail its
     * loop check and return without notifying.
     */
    public final void showNotify() {
        repaint();
        animThread = new Thread(this);
        animThread.start();

    }

    /**
     * The loop ends on its next check; frame is kept, so a later showNotify resumes the animation
     * from the same frame.
     */
    public final void hideNotify() {
        animThread = null;
    }

    public final void run() {
        try {
            while (frame < 100 && animThread == Thread.currentThread()) {
                // Letters reach full color at frame 25, so from frame 26 only the icon region is
                // repainted; both regions match the sets' extents.
                if (frame < 26) {
                    repaint(originX, originY, 116, 21);
                } else {
                    repaint(originX + 40, originY - 35, 24, 35);
                }
                // Waits for paint, which advances frame, before sleeping.
                serviceRepaints();
                Thread.sleep(100);
            }
        } catch (InterruptedException ie) {
        }
        // A key press (which has already told the listener) or hideNotify dropped this thread.
        if (animThread != Thread.currentThread()) {
            return;
        }
        // frame is now 100, so this full repaint shows the waiting screen before the listener
        // learns the splash is done.
        repaint();
        serviceRepaints();
        listener.commandAction(List.SELECT_COMMAND, this);
    }
}
