import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class GatesSprite extends Sprite3D
{	
	public GatesSprite(int posX, int posY, int posZ)
	{
		super(posX, posY, posZ, 0, 0, 0, -1024, 2048, 0, 4096, 4096, 4096);
	}

	public final void render(Graphics3D g3d)
	{
		super.render(g3d);
		
		 // This draws figure 11, which loadMissing textures with texture slot 10.
		 render(g3d, layout);
	}

	// draws figure 11 at the given layout, also for the sprites shown while keepRunning is set
	public static void render(Graphics3D g3d, FigureLayout layout)
	{
		g3d.renderFigure(GameAssets.figures[11], 0, 0, layout, GameView.effect);
	}
}
