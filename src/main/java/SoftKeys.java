/*
 * Tracks which keys are held in static flags, fed by a Canvas's keyPressed and keyReleased calls.
 * setKeyState tries soft-key codes first, then MIDP game actions with digit fallbacks, then other
 * digits. The first match sets its flag and returns. reset drops every flag at once.
 */
import javax.microedition.lcdui.Canvas;

public final class SoftKeys {
	
	public static boolean right = false,left = false, up = false,down = false,fire = false;
	public static boolean rotate = false,key3Held = false,softRight=false,key9Held=false;
	public static boolean softLeft = false,blocked=false,skipKey=false;
	
	public static int keyLeftCode = -6; // L Softkey
	public static int keyLeftAltCode = 0;
	public static int keyUpCode = -7; // R Softkey
	public static int keyUpAltCode = 0;
	
	public static int lastKeyCode = 0;

	public static final void onKeyPressed(int keyCode, Canvas canvas) {
		lastKeyCode = keyCode;
		
		setKeyState(keyCode, canvas,true);
	}

	public static final void onKeyReleased(int keyCode, Canvas canvas) {
		setKeyState(keyCode, canvas,false);
	}
	
	public static final void reset() {
		lastKeyCode = 0;
		
		right = left = up = down = fire = false;
		rotate = key3Held = softRight = key9Held = false;
		softLeft = blocked = skipKey = false;
	}
	
	protected static final void setKeyState(int keyCode, Canvas canvas, boolean state) {
		int gameAtn = -1;

		// Soft keys are matched on their raw code before getGameAction is called, since MIDP lets
		// that method throw for codes it does not recognise, such as negative soft-key codes.
		if (keyCode == keyLeftCode || keyCode ==keyLeftAltCode) {
			softLeft = state;
			return;
		}
	
		if (keyCode == keyUpCode || keyCode ==keyUpAltCode) {
			softRight = state;
			return;
		}
		gameAtn = canvas.getGameAction(keyCode);
		
		// Game action values are the Canvas constants UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8.
		if (gameAtn == 1 || keyCode == '2') {
			up = state;
			return;
		}

		if (gameAtn == 2 || keyCode == '4') {
			left = state;
			return;
		}

		if (gameAtn == 5 || keyCode == '6') {
			right = state;
			return;
		}

		if (gameAtn == 6 || keyCode == '8') {
			down = state;
			return;
		}
		
		if (gameAtn == 8 || keyCode == '5') {
			fire = state;
			return;
		}

		if (keyCode == '1' ) {
			rotate = state;
			return;
		}
		
		if (keyCode == '3' ) {
			key3Held = state;
			return;
		}
		
		// '7' and '0' are consumed without setting any flag.
		if (keyCode == '7' ) {
			return;
		}
		
		if (keyCode == '9' ) {
			key9Held = state;
			return;
		}
		
		if (keyCode == '0' ) {
			return;
		}

		if (keyCode == '*' ) {
			blocked = state;
			return;
		}

		if (keyCode == '#' ) {
			skipKey = state;
			return;
		}
	}

}
