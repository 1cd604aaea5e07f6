/*
 * Tracks which keys are held in static flags, fed by a Canvas's keyPressed and keyReleased calls.
 * setKeyState tries soft-key codes first, then MIDP game actions with digit fallbacks, then other
 * digits. The first match sets its flag and returns. clearKeys drops every flag at once.
 */
import javax.microedition.lcdui.Canvas;

public final class SoftKeys {
	
	public static boolean rightHeld = false,leftHeld = false, upHeld = false,downHeld = false,fireHeld = false;
	public static boolean key1Held = false,key3Held = false,key7Held=false,key9Held=false;
	public static boolean key2Held = false,starHeld=false,hashHeld=false;
	
	public static int keyLeftCode = -6; // L Softkey
	public static int keyLeftAltCode = 0;
	public static int keyUpCode = -7; // R Softkey
	public static int keyUpAltCode = 0;
	
	public static int lastKeyCode = 0;

	public static final void keyPressed(int keyCode, Canvas canvas) {
		lastKeyCode = keyCode;
		
		setKeyState(keyCode, canvas,true);
	}

	public static final void keyReleased(int keyCode, Canvas canvas) {
		setKeyState(keyCode, canvas,false);
	}
	
	public static final void clearKeys() {
		lastKeyCode = 0;
		
		rightHeld = leftHeld = upHeld = downHeld = fireHeld = false;
		key1Held = key3Held = key7Held = key9Held = false;
		key2Held = starHeld = hashHeld = false;
	}
	
	protected static final void setKeyState(int keyCode, Canvas canvas, boolean state) {
		int gameAtn = -1;

		// Soft keys are matched on their raw code before getGameAction is called, since MIDP lets
		// that method throw for codes it does not recognise, such as negative soft-key codes.
		if (keyCode == keyLeftCode || keyCode ==keyLeftAltCode) {
			key2Held = state;
			return;
		}
	
		if (keyCode == keyUpCode || keyCode ==keyUpAltCode) {
			key7Held = state;
			return;
		}
		gameAtn = canvas.getGameAction(keyCode);
		
		// Game action values are the Canvas constants UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8.
		if (gameAtn == 1 || keyCode == '2') {
			upHeld = state;
			return;
		}

		if (gameAtn == 2 || keyCode == '4') {
			leftHeld = state;
			return;
		}

		if (gameAtn == 5 || keyCode == '6') {
			rightHeld = state;
			return;
		}

		if (gameAtn == 6 || keyCode == '8') {
			downHeld = state;
			return;
		}
		
		if (gameAtn == 8 || keyCode == '5') {
			fireHeld = state;
			return;
		}

		if (keyCode == '1' ) {
			key1Held = state;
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

		// Star and hash check lastKeyCode, not keyCode, so releasing '*' clears starHeld only if
		// '*' was the most recent key pressed.
		if (lastKeyCode == '*' ) {
			starHeld = state;
			return;
		}

		if (lastKeyCode == '#' ) {
			hashHeld = state;
			return;
		}
	}

}
