import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Renders text using a fixed-width bitmap font with left, right
 * or centered alignment. Supports both uppercase letter fonts and numeric-only fonts.
 */
public final class BitmapFont {
    public Image image;
    public int cellWidth;
    public int cellHeight;
    public int columns;
    public int spacing;
    public boolean digitsOnly;

    private BitmapFont(Image img, int w, int h, int cols, boolean numericOnly) {
        this.spacing = 1;
        this.image = img;
        this.cellWidth = w;
        this.cellHeight = h;
        this.columns = cols;
        this.digitsOnly = numericOnly;
    }

    /**
     * Returns null when the image resource cannot be read, so callers must check the result.
     */
    public static final BitmapFont load(String resPath, int cellW, int cellH, int columns, boolean numericOnly) {
        try {
            Image img = Image.createImage(resPath);
            return new BitmapFont(img, cellW, cellH, columns, numericOnly);
        } catch (IOException e) {
            return null;
        }
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        // The sheet holds only uppercase glyphs, so text is upper-cased before lookup.
        String upper = text.toUpperCase();

        // Shift x for right alignment
        if ((anchor & Graphics.RIGHT) != 0) {
            // With cellWidth 5 and spacing 1, "ABC" shifts x left by 18 and the glyphs are then
            // drawn left-anchored.
            x -= (cellWidth + spacing) * upper.length();
            anchor = (anchor & ~Graphics.RIGHT) | Graphics.LEFT;
        }
        // Shift x for center-alignment
        if ((anchor & Graphics.HCENTER) != 0) {
            // The shift binds after the multiply, so x moves by half the total width: 9 px for the
            // same "ABC".
            x -= (cellWidth + spacing) * upper.length() >> 1;
            anchor = (anchor & ~Graphics.HCENTER) | Graphics.LEFT;
        }

        for (int i = 0; i < upper.length(); i++) {
            drawChar(g, upper.charAt(i), x + i * (cellWidth + spacing), y, anchor);
        }
    }

    public final void drawChars(Graphics g, char[] chars, int offset, int count, int x, int y, int anchor) {
        // Convert to uppercase in place
        for (int i = offset; i < offset + count; i++) {
            // Upper-cases the caller's array in place.
            chars[i] = Character.toUpperCase(chars[i]);
        }

        // Shift x for right-alignment
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= (cellWidth + spacing) * count;
            anchor = (anchor & ~Graphics.RIGHT) | Graphics.LEFT;
        }
        // Shift x for center-alignment
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= (cellWidth + spacing) * count >> 1;
            anchor = (anchor & ~Graphics.HCENTER) | Graphics.LEFT;
        }

        for (int i = offset; i < offset + count; i++) {
            drawChar(g, chars[i], x + (i - offset) * (cellWidth + spacing), y, anchor);
        }
    }

    public final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int col, row;
        if (digitsOnly) {
            // Glyph index counts from '0' for digit fonts and from ' ' otherwise. With 16 columns,
            // 'A' (index 33) sits at column 1, row 2.
            col = (ch - '0') % columns;
            row = (ch - '0') / columns;
        } else {
            col = (ch - ' ') % columns;
            row = (ch - ' ') / columns;
        }

        // Treat a baseline anchor as a bottom anchor
        if ((anchor & Graphics.BASELINE) != 0) {
            anchor = (anchor & ~Graphics.BASELINE) | Graphics.BOTTOM;
        }
        // Treat a vertical-center anchor as a top anchor
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // Convert bottom to top: shift y up by cellHeight and switch bit
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= cellHeight;
            anchor = (anchor & ~Graphics.BOTTOM) | Graphics.TOP;
        }

        // Skip glyphs that do not fit entirely inside the current clip
        if (y < clipY) return;
        if (y + cellHeight > clipY + clipH) return;
        if (x < clipX) return;
        if (x + cellWidth > clipX + clipW) return;

        // Clips to one cell and shifts the sheet so that cell lands at x, y. The caller's clip is
        // restored afterwards.
        g.setClip(x, y, cellWidth, cellHeight);
        g.drawImage(image, x - cellWidth * col, y - cellHeight * row, anchor);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
