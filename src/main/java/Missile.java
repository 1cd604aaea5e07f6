/*
 * A single shared missile flies straight from the EnemyController launch point at a chosen angle
 * and deals hits to enemies. launch sets the shared angle, computes the velocity and starts a
 * 25-frame flight. Each update moves the missile, tests every live enemy and counts down, and
 * render draws it while it is active. active and currentAngle are static, so every Missile
 * instance shares one flight state.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class Missile extends Sprite3D  {
	private static boolean active;	
	float velocityX,velocityZ; // velocity derived from angle
	int lifeFrames; // remaining flight frames before despawn
	private static int currentAngle;

	static {
		active = false;
		currentAngle = 0;
	}
	Missile() {
		super(0,0,0,10,10,10,0,0,0,4096,4096,4096);
	}
	// compute XZ velocity components from current angle and speed cap
	private void computeVelocity() {
		float cosVal;
		float sinVal;

		// Angles are degrees from 0 to 360, folded into the 0–90 tables by quadrant. E.g. 135
		// reads index 45 with the cosine negated, giving velocityX about -14.1 and velocityZ about
		// 14.1 at speedCap 20.
		if ( currentAngle <= 90) {
			cosVal = (float) TrigTable.cosTable[currentAngle];
			sinVal = (float) TrigTable.sinTable[currentAngle];
		} else if (90 < currentAngle && currentAngle <= 180) {
			cosVal = -(float) TrigTable.cosTable[180-currentAngle];
			sinVal = (float) TrigTable.sinTable[180-currentAngle];
		} else if (180 < currentAngle && currentAngle <= 270) {
			cosVal = -(float) TrigTable.cosTable[currentAngle-180];
			sinVal = -(float) TrigTable.sinTable[currentAngle-180];
		} else {
			cosVal = (float) TrigTable.cosTable[360-currentAngle];
			sinVal = -(float) TrigTable.sinTable[360-currentAngle];
		}
		
		this.velocityX = -sinVal * Motion.speedCap;
		this.velocityZ = -cosVal * Motion.speedCap;
	}

	public final void checkHits() {
		int i, hit;

		for ( i = 0; i < GameView.props.length; i++) {				
			// An overlap result of 0 counts as a hit. The loop does not stop, so one flight can hit
			// several enemies in the same frame.
			if (GameView.props[i].alive && (hit = HitBox.overlap(this.hitBox, GameView.props[i].model)) == 0) {
				GameView.bonusCounts[GameView.props[i].kind]++;
				GameView.props[i].tickTimer();
				active = false;
			}	
		}
	}


	public final boolean isInactive() {
		return !active;
	}

	// fire missile from the launch position at given angle
	public final void launch(int angle) {
		moveTo(EnemyController.posX, EnemyController.posY, EnemyController.posZ);		
		currentAngle = angle;

		this.computeVelocity();

		active = true;
		this.lifeFrames = 25;
	}

	public final void update() {
		if (active) {
			// The float velocities are truncated toward zero each frame.
			translate((int) velocityX, 0, (int) velocityZ);
			
			checkHits();
			
			if (--this.lifeFrames <= 0) {
				active = false;
			}		
		}
	}

	// render missile if active
	public final void render(Graphics3D g) {
		if (active) {
			super.render(g);
			
			if (!GameView.keepRunning) {
				g.renderFigure(GameAssets.figures[22], 0, 0, this.layout, GameView.effect);
			} else {
				GatesSprite.render(g, this.layout);
			}
		}
	}
}
