/*
 * Base for positioned, rotated and scaled 3D models drawn through the micro3d library. Position,
 * Euler angles and scale are held in fields, and every change goes through updateTransform, which
 * rebuilds the model matrix and moves the HitBox to match. render then combines that matrix
 * with GameView.cameraTrans into the layout, so subclasses call super.render before drawing their
 * figure.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class Sprite3D {

    private int angleX;
    private int angleY;
    private int angleZ;
    public HitBox hitBox;
    protected int radius;
    protected int heightOffset;
    protected FigureLayout layout;
    private AffineTrans rotXTrans;
    private AffineTrans rotYTrans;
    private AffineTrans worldTrans;
    protected int width;
    protected int posX;
    private AffineTrans rotZTrans;
    protected int posY;
    private AffineTrans rotYAccum;
    protected int posZ;
    private AffineTrans rotZAccum;

    /**
     * Parameters are stored crosswise: radius becomes heightOffset and priority becomes radius,
     * and the HitBox is built from those fields. rotXTrans serves only as a scale matrix, with
     * its diagonal set from the three scale arguments.
     */
    public Sprite3D(int x, int y, int z, int radius, int width, int priority,
                    int rotX, int rotY, int rotZ, int scaleX, int scaleY, int scaleZ) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.heightOffset = radius;
        this.width = width;
        this.radius = priority;
        this.angleX = rotX;
        this.angleY = rotY;
        this.angleZ = rotZ;
        this.hitBox = new HitBox(x, y, z, this.heightOffset, this.width, this.radius);
        this.rotZTrans = new AffineTrans();
        this.rotYAccum = new AffineTrans();
        this.rotZAccum = new AffineTrans();
        this.worldTrans = new AffineTrans();
        this.rotYTrans = new AffineTrans();
        this.rotXTrans = new AffineTrans();
        this.rotXTrans.setIdentity();
        this.rotXTrans.m00 = scaleX;
        this.rotXTrans.m11 = scaleY;
        this.rotXTrans.m22 = scaleZ;
        this.layout = new FigureLayout();
        // Near and far planes are 1 and 4096, and projection is centred on the middle of the
        // screen.
        this.layout.setPerspective(1, 4096, EnemyController.perspectiveDepth);
        this.layout.setCenter(GameView.screenWidth / 2, GameView.screenHeight / 2);
        updateTransform();
    }

    protected final void updateTransform() {
        this.rotZTrans.setIdentity();
        this.rotYAccum.setIdentity();
        this.rotZAccum.setIdentity();
        this.worldTrans.setIdentity();
        // rotYTrans carries the translation, while the other matrices hold the X, Y and Z
        // rotations despite their names.
        this.rotYTrans.setIdentity();
        this.rotYTrans.m03 = posX;
        this.rotYTrans.m13 = posY;
        this.rotYTrans.m23 = posZ;
        this.rotZTrans.rotationX(angleX);
        this.rotYAccum.rotationY(angleY);
        this.rotZAccum.rotationZ(angleZ);
        // Multiplying in this order yields translation × Z × Y × X rotation × scale. A vertex is
        // therefore scaled, then rotated about X, Y and Z in turn, then moved to posX, posY, posZ.
        this.rotYAccum.mul(this.rotZTrans);
        this.rotZAccum.mul(this.rotYAccum);
        this.rotYTrans.mul(this.rotZAccum);
        this.rotYTrans.mul(this.rotXTrans);
        this.hitBox.setPosition(posX, posY, posZ);
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final int getZ() {
        return posZ;
    }

    public final void translate(int dx, int dy, int dz) {
        posX += dx;
        posY += dy;
        posZ += dz;
        updateTransform();
    }

    public final void moveTo(int x, int y, int z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        updateTransform();
    }

    public void render(Graphics3D g3d) {
        // worldTrans is rebuilt from the camera on every render, so camera moves need no call to
        // updateTransform.
        this.worldTrans.mul(GameView.cameraTrans, this.rotYTrans);
        this.layout.setAffineTrans(this.worldTrans);
    }

    public final void rotate(int dx, int dy, int dz) {
        this.angleX += dx;
        this.angleY += dy;
        this.angleZ += dz;
        // An angle reaching 4096 resets to 0 rather than keeping the excess, so 4090 plus 10 gives
        // 0. Negative sums are left unwrapped.
        this.angleX = this.angleX < 4096 ? this.angleX : 0;
        this.angleY = this.angleY < 4096 ? this.angleY : 0;
        this.angleZ = this.angleZ < 4096 ? this.angleZ : 0;
        updateTransform();
    }
}
