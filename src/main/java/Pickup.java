/*
 * A collectable item drawn at a fixed spot until the player takes it. variant picks the figure
 * through frameIds, and points holds a value per variant. collect plays sounds and hides the item,
 * and reset shows it again. resetAll restores every pickup and zeroes the score and kill counters.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class Pickup extends Sprite3D {

	public static final int[] points = {	0, 0, 10, 25, 50, 100	};
	public static final int[] frameIds = {	0, 1, 0, 13, 12, 14	};

	private boolean collected;
	public int variant;

	public Pickup(int x,int y, int z, int kind) {
		super(x,y,z,24,24,24,-1024,0,0,3072,3072,3072);
		this.variant = 0;
		this.variant = kind;
	}

	public final void collect() {
		SoundManager.vibrate(400);
		
		DanD.playSound(3,1);
		this.collected=true;
	}
	public final boolean isCollected() {
		return this.collected;
	}

	public final void reset() {
		this.collected = false;
	}

	public final void render(Graphics3D g) {
		if (!this.collected) {
			super.render(g);
			
			if (!GameView.keepRunning) {

				// E.g. variant 3 draws GameAssets.figures[13].
				g.renderFigure(GameAssets.figures[frameIds[this.variant]], 0, 0, this.layout, GameView.effect);
			} else {
				GatesSprite.render(g, this.layout);
			}
		}
	}

	// bring all items back from the dead, but not monsters
	public static final void resetAll() {
		int i;

		for (i = 0; i < GameView.pickups.length; i++) {
			GameView.pickups[i].reset();
		}
		for (i = 0; i < GameView.enemyCounts.length; i++) {
			GameView.enemyCounts[i] = 0;
		}
		GameView.score = 0;
		EnemyController.otherKills = 0;
	}
}
