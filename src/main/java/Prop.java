/*
 * Moves one enemy along a path of waypoint triples, turns its body at corners, counts the hits it
 * can take and draws its animated figure with a hit box. The constructor stores and adjusts the
 * path, and reset places the enemy on the first waypoint. Each frame, update either steps toward
 * the current waypoint or rotates the heading, and render builds the world transform from
 * position, heading and the shared camera. Missile hits call tickTimer, and when lifeTimer runs
 * out the enemy sinks until render stops drawing it; respawn and resetAll bring enemies back.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class Prop {
	
	/**
	 * Hits each kind survives, two entries per kind chosen by EnemyController.sizeLevel; e.g. kind
	 * 3 at sizeLevel 0 reads index 4 and gets 4 hits.
	 */
	private static final int[] stepTimes = {
		2, 1, 3, 2, 4, 3
	};
	public static final int points[] = {
		0, 25, 50, 75, 666
	};
	
	
	/**
	 * Number of x,y,z triples in waypoints, counted after any closing duplicate is dropped.
	 */
	private int waypointCount;
	/**
	 * Either +1 or -1; it flips at either end of a non-looping path, so the enemy walks back and
	 * forth.
	 */
	private int pathDirection;
	/**
	 * Flat x,y,z triples. The constructor stores the caller's array, so the +54 height shift is
	 * written into that array itself.
	 */
	public int[] waypoints;
	public int waypointIndex;
	public boolean alive;
	
	// orientation and movement control
	public int kind = 0;
	private boolean looping = false;
	public int moveSpeed; // movement per frame along the path
	public int spawnIndex; // -1 after respawn
	
	private int stepX;private int stepY;private int stepZ; // signed movement direction this frame
	protected int heading; // body compass angle (0-4095)
	private int turnSpeed; // rate of turning per frame
	private int targetHeading; // desired body angle when turning
	protected int turnState; // 0=walking 1=turning
	private int turnStep; // signed turn rate this frame
	

	public int posX;public int posY;public int posZ; // world position	
	
	public HitBox model;
	
	private FigureLayout layout;
	/**
	 * Remaining hits. Kind 4 never sets it, so it stays 0 and the first hit drops it to -1 and
	 * kills.
	 */
	protected int lifeTimer;
	private int frameIndex;
	
	private AffineTrans worldTrans;
	private AffineTrans posTrans;
	private AffineTrans tiltTrans;
	private AffineTrans yawTrans;
	private AffineTrans rollTrans;
	private AffineTrans scaleTrans;
	
	public Prop(int[] wp, int monsterType, int spd) {
		int i=0;

		kind = monsterType;
		alive = true;
		
		this.moveSpeed = spd;
		
		this.waypoints = wp;
		
		if (this.waypoints != null) {
			// Starting at index 1 and stepping by 3 touches only the y values, raising each by 54.
			for (i = 1; i < this.waypoints.length; i+=3) {
				this.waypoints[i] += 54;
			}
			// A path whose last triple repeats the first is a closed loop; e.g. 4 triples ending
			// at the start become 3 waypoints that wrap around.
			if (wp[0] == wp[wp.length-3] && 
					wp[1] == wp[wp.length-2] &&
					wp[2] == wp[wp.length-1]) {
				
				this.looping = true;
			}
	
			if (this.looping) {
				this.waypoints = new int[wp.length-3];
				System.arraycopy(wp,0,this.waypoints,0,wp.length-3);
			}
	
			this.waypointCount = this.waypoints.length/3;
			

			// Runs before the hit box exists, so the box below is created at the position reset
			// picks.
			reset();
			
		} else {
			this.waypointCount = 0;
			this.posX = this.posY = this.posZ = 0;
		}
		
		layout = new FigureLayout();
		layout.setPerspective(1,4096,EnemyController.perspectiveDepth);
		layout.setCenter(GameView.screenWidth/2,GameView.screenHeight/2);
		
		switch (this.kind) {
			case 1: this.model = new HitBox(this.posX,this.posY,this.posZ, 40,40,65);
				break;
			case 2: this.model = new HitBox(this.posX,this.posY,this.posZ, 37,37,26);
				break;		
			case 3: this.model = new HitBox(this.posX,this.posY,this.posZ, 50,50,75);
				break;
			case 4: this.model = new HitBox(this.posX,this.posY,this.posZ, 50,50,75);
				break;
				default: System.out.println("Enemy:Error"); break;
		}
		
		// Only kinds 1 to 3 have entries, at index (kind-1)*2 + sizeLevel; e.g. kind 2 at
		// sizeLevel 1 reads index 3 and gets 2 hits.
		if (this.kind >= 1 && this.kind <= 3) {
			this.lifeTimer = stepTimes[(this.kind-1)*2 + EnemyController.sizeLevel];
		}
		
		tiltTrans = new AffineTrans();
		yawTrans = new AffineTrans();
		rollTrans = new AffineTrans();
		worldTrans = new AffineTrans();
		posTrans = new AffineTrans();
		
		scaleTrans = new AffineTrans();
		scaleTrans.setIdentity();
		// 4096 is 1.0 in these fixed-point matrices, so kind 1 is drawn at half size.
		if (this.kind == 1) {
			scaleTrans.m11 = scaleTrans.m22 = scaleTrans.m00 = 2048;	
		} else {
			scaleTrans.m11 = scaleTrans.m22 = scaleTrans.m00 = 4096;
		}
	}
	
	/**
	 * Picks one axis in X, Y, Z priority order and sets only its sign, so each leg is walked along
	 * a single axis. All three steps stay 0 when the enemy is already on the waypoint.
	 */
	private void computeStep() {
		int wi = this.waypointIndex*3;
		this.stepZ = this.stepY = this.stepX = 0;
		if (this.posX != this.waypoints[wi]) {
			this.stepX = this.posX>this.waypoints[wi]?-1:1;
		} else if (this.posY != this.waypoints[wi+1]) {
			this.stepY = this.posY>this.waypoints[wi+1]?-1:1;
		} else if (this.posZ != this.waypoints[wi+2]) {	
			this.stepZ = this.posZ>this.waypoints[wi+2]?-1:1;
		}
	}
	
	/**
	 * Adds delta but stops at target rather than pass it; e.g. val 10, target 12, delta 5 gives 12
	 * instead of 15.
	 */
	private int clampStep(int val, int target, int delta) {
		int next = val + delta;
		if (val <= target && next > target) {
			next = target;
		}
		if (val >= target && next < target) {
			next = target;
		}
		return next;
	}

	/**
	 * Called once per missile hit through tickTimer.
	 */
	public void updateLifeTimer() {
		this.lifeTimer--;
		if (this.lifeTimer <= 0) {
			this.alive = false;
		}
	}
	public void tickTimer() {
		this.updateLifeTimer();
	}
	public void update() {
		int wi;
		int oldDir;
		int newDir;
		int cross;
		
		// Dead enemies sink 20 per frame down to -2000, where render stops drawing them; there is
		// no return here, so the path logic below still runs.
		if (!this.alive) {
			this.posY -= 20;
			this.posY = (this.posY < -2000)?-2000:this.posY;
		}
		
		// With fewer than two waypoints there is no leg to walk.
		if (this.waypointCount < 2) {
			return;
		}
		
		// walking 
		if (this.turnState == 0) {
			wi = this.waypointIndex*3;
			// On arrival at the current waypoint, the next one is chosen and the code decides
			// whether to turn first.
			if (this.posX == this.waypoints[wi] &&
				this.posY == this.waypoints[wi+1] &&
				this.posZ == this.waypoints[wi+2]) {
				
				if (!this.looping && 
					((this.waypointIndex == 0 && this.pathDirection < 0) ||
					(this.waypointIndex == this.waypointCount-1 && this.pathDirection > 0)) ) {
					
					this.pathDirection = -this.pathDirection;
				}
				this.waypointIndex += this.pathDirection;
				
				// Looping paths keep pathDirection at +1 and wrap the index back to 0.
				if (this.looping && this.waypointIndex >= this.waypointCount) {
					this.waypointIndex = 0;
				}

				// Encodes the old leg as ±1 for X and as -2 times stepZ for Z, while the new leg
				// uses +2 times stepZ. The product is therefore ±2 only when the path switches
				// between the X and Z axes.
				oldDir = 0;
				if (this.stepX != 0) {
					oldDir = this.stepX;
				}
				if (this.stepZ != 0) {
					oldDir = -2*this.stepZ;
				}

				this.computeStep();
				newDir = 0;
				if (this.stepX != 0) {
					newDir = this.stepX;
				}
				if (this.stepZ != 0) {
					newDir = 2*this.stepZ;
				}

				// Worked case: old stepX 1 gives oldDir 1 and new stepZ 1 gives newDir 2, so the
				// product is 2. The heading target drops by 1024, a quarter of 4096, turning at
				// -128 per frame. A reversal on one axis (-1 or 4) starts a half turn of 2048, and
				// a leg straight on (1 or -4) needs no turn.
				if ((cross = newDir*oldDir) == 2 || cross == -2) {
					if (cross < 0) {
						this.targetHeading = this.heading + 1024;
						this.turnStep = this.turnSpeed;
					} else {
						this.targetHeading = this.heading - 1024;
						this.turnStep = -this.turnSpeed;
					}
				} else if (cross == -1 || cross == 4) {
					this.targetHeading = this.heading + 2048;
					this.turnStep = this.turnSpeed;
				} else {
					cross = 0;
				}

				// wrap targetHeading to 0-4095
				if (cross != 0) {
					if (this.targetHeading < 0) {
						this.targetHeading += 4096;
					}
					if (this.targetHeading >= 4096) {
						this.targetHeading -= 4096;
					}
					this.turnState = 1;
					return;
				}
			}

			this.moveTowardWaypoint();
			return;
		}

		// turning
		if (this.turnState == 1) {
			// The turn ends only on exact equality. That works because turnSpeed 128 divides 1024
			// and headings start at multiples of 1024; a rate that does not divide them would
			// never stop.
			this.heading += this.turnStep;
			if (this.heading < 0) {
				this.heading += 4096;
			}
			if (this.heading >= 4096) {
				this.heading -= 4096;
			}
			if (this.heading == this.targetHeading) {
				this.turnState = 0;
			}
		}
	}

	/**
	 * Keeps the hit box in step with the enemy.
	 */
	public final void setPosition(int x, int y, int z) {
		this.posX = x;
		this.posY = y;
		this.posZ = z;
		this.model.setPosition(this.posX, this.posY, this.posZ);
	}

	// reset to the starting state on the path
	private void reset() {
		this.heading = 0;
		// Starts at waypoint 0 heading for waypoint 1.
		this.waypointIndex = 1;
		this.pathDirection = 1;
		// init starting heading and turn state
		this.heading = 0;
		this.turnSpeed = 128; // 1/32 of a full turn per frame
		this.turnStep = this.turnSpeed;
		this.targetHeading = 0;
		this.turnState = 0;

		if (this.waypoints == null) {
			return;
		}
		
		// set waypoint position and compute initial step
		this.posX = this.waypoints[0];
		this.posY = this.waypoints[1];
		this.posZ = this.waypoints[2];

		// reset moves only the position fields; the hit box catches up at the next
		// moveTowardWaypoint or setPosition.
		if (this.waypointCount > 1) {
			this.computeStep();
		}

		// init heading to match travel direction
		if (this.stepX > 0) {
			// 0 faces +Z, 1024 +X, 2048 -Z and 3072 -X. With no step set, the heading stays 0.
			this.heading = 1024;
		}
		if (this.stepX < 0) {
			this.heading = 3072;
		}
		if (this.stepZ > 0) {
			this.heading = 0;
		}
		if (this.stepZ < 0) {
			this.heading = 2048;
		}
	}

	/**
	 * Moves moveSpeed along the current step axis without passing the waypoint, then moves the hit
	 * box with it.
	 */
	private void moveTowardWaypoint() {
		int wi = this.waypointIndex*3;
		if (this.stepX != 0) {
			this.posX = this.clampStep(this.posX, this.waypoints[wi], this.moveSpeed*this.stepX);
		}
		if (this.stepY != 0) {
			this.posY = this.clampStep(this.posY, this.waypoints[wi+1], this.moveSpeed*this.stepY);
		}
		if (this.stepZ != 0) {
			this.posZ = this.clampStep(this.posZ, this.waypoints[wi+2], this.moveSpeed*this.stepZ);
		}		
		
		this.model.setPosition(this.posX, this.posY, this.posZ);
	}

	/**
	 * Moves the enemy to (x,y,z) and shifts every waypoint by the same offset, so the path keeps
	 * its shape around the new position.
	 */
	public final void translate(int x,int y, int z) {
		int dx = x - this.posX;
		int dy = y - this.posY;
		int dz = z - this.posZ;
		
		this.setPosition(x, y, z);

		if (this.waypoints != null) {
			for (int i = 0; i < this.waypoints.length; i += 3) {
				this.waypoints[i] += dx;
				this.waypoints[i+1] += dy;
				this.waypoints[i+2] += dz;
			}
		}
	}

	public final void render(Graphics3D g) {
		
		// Fully sunk dead enemies are skipped.
		if (!this.alive && this.posY <= -2000) {
			return;
		}
		
	    this.tiltTrans.setIdentity();
	    this.yawTrans.setIdentity();
	    this.rollTrans.setIdentity();
	
	    this.worldTrans.setIdentity();
	    this.posTrans.setIdentity();
	    this.posTrans.m03 = this.posX;
	    this.posTrans.m13 = this.posY;
	    this.posTrans.m23 = this.posZ;

		// -1024 is a quarter turn about X, applied before the heading yaw.
		this.tiltTrans.rotationX(-1024);
	    this.yawTrans.rotationY(this.heading);
	    this.rollTrans.rotationZ(0);

	    this.yawTrans.mul(this.tiltTrans);
	    // rollTrans is reused as scratch and now holds position times yaw times tilt; the Z
	    // rotation above is discarded.
	    this.rollTrans.mul(this.posTrans, this.yawTrans);
	    // Together with the next line, world = camera * position * yaw * tilt * scale.
	    this.worldTrans.mul(GameView.cameraTrans, this.rollTrans);
	    this.worldTrans.mul(this.scaleTrans);
	    
	    this.layout.setAffineTrans(this.worldTrans);
	    
	    // advance animation frame
	    switch (this.kind) {
	    case 1:
		    // Each frame advances a fifth of the clip and wraps once past the last frame, so a
		    // cycle takes about six frames. A clip shorter than 5 frames gives a step of 0 and
		    // never advances.
		    int speedMon = GameAssets.actionTables[1].getNumFrames(0)/5;
		    
		    this.frameIndex += speedMon;
		    if (this.frameIndex > GameAssets.actionTables[1].getNumFrames(0)) {
		    	this.frameIndex = 0;
		    }
	    	
	    	GameAssets.figures[3].setPosture(GameAssets.actionTables[1], 0, this.frameIndex);
	    	break;
	    case 2:
	    	speedMon = GameAssets.actionTables[0].getNumFrames(0)/5;
	    	
	    	this.frameIndex += speedMon;
	    	if (this.frameIndex > GameAssets.actionTables[0].getNumFrames(0)) {
	    		this.frameIndex = 0;
	    	}
		    
		    GameAssets.figures[5].setPosture(GameAssets.actionTables[0], 0, this.frameIndex);
	    	break;
	    case 3:
	    	speedMon = GameAssets.actionTables[2].getNumFrames(0)/5;
	    	
	    	this.frameIndex += speedMon;
	    	if (this.frameIndex > GameAssets.actionTables[2].getNumFrames(0)) {
	    		this.frameIndex = 0;
	    	}
		    
		    GameAssets.figures[4].setPosture(GameAssets.actionTables[2], 0, this.frameIndex);
	    	break;
	    }
		
	    // Figures are drawn only while GameView.keepRunning is false. Kind 4 has no animation step
	    // above.
	    if (!GameView.keepRunning) {
		    switch (this.kind) {
		    case 1:
				g.renderFigure(GameAssets.figures[3], 0, 0, layout, GameView.effect);
				break;
		    case 2:
				g.renderFigure(GameAssets.figures[5], 0, 0, layout, GameView.effect);
				break;	    
		    case 3: 
		    	g.renderFigure(GameAssets.figures[4], 0, 0, layout, GameView.effect);
		    	break;
		    case 4: 
		    	g.renderFigure(GameAssets.figures[19], 0, 0, layout, GameView.effect);
		    	break;
		    }
	    }

		// The hit box is drawn with camera and position only, so it stays unrotated and unscaled.
		this.worldTrans.mul(GameView.cameraTrans, this.posTrans);
	    layout.setAffineTrans(this.worldTrans);
	    
	    this.model.render(g, layout);
		
	}

	/**
	 * Restores life, heading and start position; spawnIndex -1 marks an enemy that has respawned.
	 */
	protected void respawn() {
		this.alive = true;
		this.spawnIndex = -1;
		this.reset();
		if (this.kind >= 1 && this.kind <= 3) {
			this.lifeTimer = stepTimes[(this.kind-1)*2 + EnemyController.sizeLevel];
		}
	}
	
	// respawn all enemies and clear the per-kind hit counts
	public static final void resetAll() {
		int i;

		for (i = 0; i < GameView.props.length; i++) {
			GameView.props[i].respawn();
		}
		for (i = 0; i < GameView.bonusCounts.length; i++) {
			GameView.bonusCounts[i] = 0;
		}
	}
}
