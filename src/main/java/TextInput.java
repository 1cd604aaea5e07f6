/*
 * Name entry on a grid of characters: the arrows move the cursor over charset, fire adds the
 * character under it, up to maxLength characters. The grid fills width from (x, y) in cells of
 * charWidth plus a gap, and the name typed so far shows centred on the line inputY.
 */
import javax.microedition.lcdui.Graphics;

public final class TextInput {

	private String charset;
	private int cellWidth;
	private int cellHeight;
	private int maxLength;
	private int x, y;
	private int columns;
	private int inputY;
	private int width;
	private int cursor;
	private StringBuffer text = new StringBuffer();

	public TextInput(String charset, int charWidth, int maxLength, int x, int y, int width,
			int inputY) {
		this.charset = charset;
		this.cellWidth = charWidth + 4;
		this.cellHeight = Utils.fontHeight() + 4;
		this.maxLength = maxLength;
		this.x = x;
		this.y = y;
		this.width = width;
		this.columns = Math.max(1, width / cellWidth);
		this.inputY = inputY;
	}

	public final void update() {
		int n = charset.length();
		if (SoftKeys.left) {
			SoftKeys.left = false;
			cursor = (cursor + n - 1) % n;
		}
		if (SoftKeys.right) {
			SoftKeys.right = false;
			cursor = (cursor + 1) % n;
		}
		if (SoftKeys.up) {
			SoftKeys.up = false;
			if (cursor - columns >= 0) {
				cursor -= columns;
			}
		}
		if (SoftKeys.down) {
			SoftKeys.down = false;
			if (cursor + columns < n) {
				cursor += columns;
			}
		}
		if (SoftKeys.fire) {
			SoftKeys.fire = false;
			if (text.length() < maxLength) {
				text.append(charset.charAt(cursor));
			}
		}
	}

	public final void draw(Graphics g) {
		for (int i = 0; i < charset.length(); i++) {
			int cx = x + (i % columns) * cellWidth;
			int cy = y + (i / columns) * cellHeight;
			if (i == cursor) {
				g.setColor(0xffffff);
				g.drawRect(cx, cy, cellWidth - 1, cellHeight - 1);
			}
			Utils.drawText(g, charset.substring(i, i + 1), cx + cellWidth / 2, cy + 2,
					Graphics.TOP | Graphics.HCENTER);
		}
		Utils.drawText(g, text.toString() + "_", x + width / 2, inputY,
				Graphics.TOP | Graphics.HCENTER);
	}

	public final String getText() {
		return text.toString();
	}

	public final void clear() {
		text.setLength(0);
	}
}
