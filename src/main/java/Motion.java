/*
 * Integer point-mass physics for one body. Callers accumulate forces with push or replace them
 * with setDrift, then step applies them once per frame and clears them. The static
 * jump forces, walk and run speeds and speedCap are shared settings, and speedCap also sets the
 * Missile speed.
 */
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Motion  {
	public static int WALK_POSE = 15;
	public static int ATTACK_POSE = 15;
	public static int runSpeed = 10;
	public static int walkSpeed = 6;	
	private int posX,posY,posZ;
	private int forceX,forceY,forceZ;
	private int massDivisor; // forces are divided by this when integrating
	
	public int velX,velY,velZ;
	
	public static int floorOffset = -2;
	public static int speedCap = 20;
	
	public Motion(int startX, int startY, int startZ) {
		posX = startX;
		posY = startY;
		posZ = startZ;
		
		this.velX = this.velY = this.velZ = 0;
		
		this.forceX = this.forceY = this.forceZ = 0;
		
		this.massDivisor = 1;
	}
	
	public final void push(int fx, int fy, int fz) {
		this.forceX += fx;
		this.forceY += fy;
		this.forceZ += fz;
	}
	
	public final void step() {
		// Integer division by massDivisor drops remainders; at its value of 1 it has no effect.
		this.velX += (this.forceX /this.massDivisor);
		
		// Vertical force applies only while velY is above -8, which limits how fast the body
		// falls; e.g. velY -6 with forceY -3 becomes -9 and then stops gaining.
		if (this.velY > -8) {
			this.velY += (this.forceY/this.massDivisor);
		}
		
		this.velZ += (this.forceZ/this.massDivisor);
		
		this.posX += this.velX;
		this.posY += this.velY;
		this.posZ += this.velZ;	
		
		this.forceX = this.forceY = this.forceZ = 0;
	}
	

	public final int getX() {
		return this.posX;
	}

	public final int getY() {
		return this.posY;
	}
	public final int getZ() {
		return this.posZ;
	}

	public final void bounce(int cap) {
		// Limits only horizontal speed. unit() scales the vector to length 4096, so multiplying by
		// cap and dividing by 4096 leaves length cap; e.g. (30,40) with cap 20 becomes about
		// (12,16), truncated.
		int speedSq = this.velX*this.velX + this.velZ*this.velZ;
		Vector3D v;
		
		if (speedSq > cap*cap) {
			(v = new Vector3D(this.velX,0,this.velZ)).unit();
			
			v.x *= cap;
			v.z *= cap;
			
			this.velX = v.x/4096;
			this.velZ = v.z/4096;
		}
	}
	
	public final void translate(int dx, int dy, int dz) {
		this.posX += dx;
		this.posY += dy;
		this.posZ += dz;
	}

	public final void setPosition(int x,int y, int z) {
		this.posX = x;
		this.posY = y;
		this.posZ = z;
	}
	
	/**
	 * Stops downward motion while keeping upward velocity and force.
	 */
	public final void stop() {
		if (this.velY < 0) {
			this.velY = 0;
		}
		
		if (this.forceY < 0) {
			this.forceY = 0;
		}
	}
	
	// override forces - (fx, fy, fz) (0x00ffffff => unused)
	public final void setDrift(int fx, int fy, int fz) {
		// E.g. (0, 0x00ffffff, 0) zeroes X and Z and leaves Y as it was.
		if (fx != 0x00ffffff) {
			this.forceX = fx;
		}
		if (fy != 0x00ffffff) {
			this.forceY = fy;
		}
		if (fz != 0x00ffffff) {
			this.forceZ = fz;
		}
	}
}
