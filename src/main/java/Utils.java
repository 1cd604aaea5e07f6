/*
 * Text drawing for every screen. loadFonts picks the device font that all text is measured and
 * drawn with; no bitmap font files ship in the folder it is given. Text is drawn in white, and
 * the colour the caller had set is restored afterwards.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Utils {

	public static Font font = Font.getDefaultFont();

	public static final void loadFonts(MIDlet midlet, String folder) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public static final int textWidth(String s) {
		return font.stringWidth(s);
	}

	public static final int fontHeight() {
		return font.getHeight();
	}

	public static final void drawText(Graphics g, String s, int x, int y, int anchor) {
		int color = g.getColor();
		g.setFont(font);
		g.setColor(0xffffff);
		g.drawString(s, x, y, anchor);
		g.setColor(color);
	}
}
