/*
 * Holds every 3D figure, texture, action table and 2D image in static arrays whose slots line up
 * with fixed path tables, and loads and frees them by index. loadStartupImages loads the
 * background, sets totalCount and calls loadMissing. loadMissing loads the null slots it does not
 * skip, counts each attempt in loadedCount, redraws progress, binds figures to textures by index,
 * then frees the stage-specific sets. loadFigureSet, loadImage and loadFigure2 later load
 * per-stage figures, backdrops and the final figure, releasing the earlier ones first. Textures
 * are built by createBmp, which turns a PNG into an in-memory 8-bit BMP for the micro3d Texture
 * constructor.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Image;

public final class GameAssets
{
	//------------------------------------------------------------------------- Figures.
	public static ActionTable actionTables[];
	/**
	 * Each slot matches figurePaths at the same index; it is null until loaded and set back to
	 * null on release.
	 */
	public static Figure figures[];
	public static Image images[];
	public static Texture textures[];
	public static String imagePaths[];
	private static String actionPaths[];

	/**
	 * Some paths repeat: indices 2, 15 and 21 load the same model file but are bound to textures
	 * 0, 12 and 16 in loadMissing.
	 */
	private static String figurePaths[] =
	{
    "/figures/ring.mbac",
    "/figures/heart.mbac",
    "/figures/platform.mbac",
    "/figures/zombie.mbac",
    "/figures/knight.mbac",
    "/figures/bat.mbac",
    "/figures/dragon.mbac",
    "/figures/small_dragon.mbac",
    "/figures/castle.mbac",
    "/figures/flower.mbac",
    "/figures/cloud.mbac",
    "/figures/gates.mbac",
    "/figures/crystal.mbac",
    "/figures/ham.mbac",
    
    "/figures/goldbrick.mbac",
    "/figures/platform.mbac",
    "/figures/derevo.mbac",
    "/figures/vulcan.mbac",
    "/figures/krest.mbac",
    
    "/figures/dracula.mbac",
    "/figures/princess.mbac",
    "/figures/platform.mbac",
    "/figures/fireball.mbac"
	};
	/**
	 * loadedCount is bumped once per attempted item, failures included; totalCount is the sum of
	 * all four array lengths, set in loadStartupImages.
	 */
	public static int loadedCount = 0;
	public static int totalCount = 0;

	//------------------------------------------------------------------------- Textures.
	private static String texturePaths[] =
	{
    "/textures/platform.png",//0
    "/textures/zombie.png",
    "/textures/knight.png",
    "/textures/horse.png",
    "/textures/bat.png",
    "/textures/dragon.png",
    "/textures/krest.png",
    "/textures/castle.png",//7
    "/textures/land.png",
    "/textures/cloud.png",
    "/textures/gates.png",
    "/textures/shadow.png",
    "/textures/iceplatform.png",
    "/textures/derevo.png",
    "/textures/dracula.png",
    "/textures/princess.png",
    "/textures/checkpoint.png",
    "/textures/stuff.png"
	};

	/**
	 * Loaded by loadLogos and nulled by releaseLogos once run() has shown them; provImage may stay
	 * null.
	 */
	public static Image developerLogo;
	public static Image partnerLogo;
	public static Image provImage;

	/**
	 * Each array is sized from its path table, so slot i always belongs to path i.
	 */
	static
	{
		figures = new Figure[figurePaths.length];
		textures = new Texture[texturePaths.length];
		actionPaths = new String[]
		{
		 "/actions/batFly.mtra",//0
		 "/actions/zombieWalk.mtra",
		 "/actions/knightWalk.mtra",//2
		 "/actions/gatesOpen.mtra",
		 "/actions/dragonWalk.mtra",//4
		 "/actions/dragonJump.mtra",
		 "/actions/dragonDeath.mtra",//6
		 "/actions/dragonFly.mtra",
		 "/actions/small_walk.mtra",
		 "/actions/small_jump.mtra",//9
		};						
		actionTables = new ActionTable[actionPaths.length];
		
		imagePaths = new String[]
		{
		"/logo.png",
		"/images/heart.png",
		"/images/smallFontEng.png",
		"/images/largeFontEng.png",
		"/images/backgrounds/forest.png",
		"/images/backgrounds/volcano.png",
		"/images/backgrounds/cemetery.png",
		"/back.png",
		"/forest.png",
		"/sepia_forest.png",
		"/volcanos.png",
		"/sepia_volcanos.png",
		"/cemetery.png",
		"/sepia_cemetery.png",
		"/castle.png",
		"/sepia_castle.png",
		"/N.png",
		"/bar.png",
		"/3d.png",
		"/images/arrow_right.png",
		"/images/arrow_left.png",
		"/star.png",
		"/path1.png",
		"/path2.png",
		"/path3.png"
		};
		images = new Image[imagePaths.length];
	}
	/**
	 * Images 2 to 6, textures 14 and 15, and figures 19 and 20 are skipped. Backdrops 4 to 6 come
	 * later through loadImage, and figure 19 with texture 14 through loadFinalFigure. Each failing
	 * item is logged through the canvas and still counted, so progress keeps moving. The method
	 * returns true even when items failed.
	 */
	public static final boolean loadMissing()
	{
	 try
	 {
     for(int i=0;i<images.length;i++) if((images[i] == null)&&(i != 2)&&(i != 3)&&(i != 4)&&(i != 5)&&(i != 6))
     {
      try
      {
      images[i] = Image.createImage(imagePaths[i]);
      }
      catch(Exception em)
      {
    	  DanD.canvas.logPair("e = "+em,imagePaths[i]);
      }
        loadedCount++;
        DanD.canvas.renderProgress();
     }
     for(int i=0;i<actionTables.length;i++) if(actionTables[i] == null)
     {
      try
      {
      actionTables[i] = new ActionTable(actionPaths[i]);
      }
      catch(Exception em)
      {
   	   DanD.canvas.logPair("e = "+em,actionPaths[i]);
      }
      loadedCount++;
       DanD.canvas.renderProgress();
     }
     // Textures must load before figures, because the switch below binds figures to entries
     // already in textures.
     for(int i=0;i<textures.length;i++) if((textures[i] == null)&&(i != 14)&&(i != 15))
     {
       try
       {
       textures[i] = loadTexture(texturePaths[i], true);
       }
       catch(Exception em)
       {
         DanD.canvas.logPair("e = "+em,texturePaths[i]);
       }
       loadedCount++;
       DanD.canvas.renderProgress();
     }
     for (int i = 0; i < figures.length; i++) if((figures[i] == null)&&(i != 19)&&(i != 20))
     {
     try
     {
      figures[i] = new Figure(figurePaths[i]);
      // Figures 4 and 8 take two textures each. Figures 10, 16 and 18 have no case, so they get no
      // texture here; releaseTemporary disposes them at the end, and loadFigureSet reloads them
      // with textures.
      switch(i)
      {
        case 0: figures[0].setTexture(textures[17]); break;
        case 1: figures[1].setTexture(textures[17]); break;
        case 2: figures[2].setTexture(textures[0]); break;
        case 3: figures[3].setTexture(textures[1]); break;
        case 4: figures[4].setTexture(new Texture[]{textures[2],textures[3]}); break;
        case 5: figures[5].setTexture(textures[4]); break;
        case 6: figures[6].setTexture(textures[5]); break;
        case 7: figures[7].setTexture(textures[5]); break;
        case 8: figures[8].setTexture(new Texture[]{textures[7],textures[8]}); break;
        case 9: figures[9].setTexture(textures[17]); break;
        case 11: figures[11].setTexture(textures[10]); break;
        case 12:figures[12].setTexture(textures[17]); break;
        case 13:figures[13].setTexture(textures[17]); break;
        case 14:figures[14].setTexture(textures[17]); break;
        case 15:figures[15].setTexture(textures[12]); break;
        case 17:figures[17].setTexture(textures[17]); break;
        case 21:figures[21].setTexture(textures[16]); break;
        case 22:figures[22].setTexture(textures[17]); break;
      }
     }
     catch(Exception e)
     {
    	 // Only the stack trace is printed, and the failed slot stays null.
    	 Exception e1 = e;
    	 String[] ss = 
    	 {
    	    ""+i,
    	    ""+figures.length,
    	    ""+figurePaths[i],
    	    ""+figures[i],
    	    ""+(i < textures.length ? textures[i] : null),
    	    ""+e
     	 };
    	 e1 = null;
    	 e.printStackTrace();
     }
     loadedCount++;
      DanD.canvas.renderProgress();
     }
	 }
	 catch(Exception e)
	 {
    DanD.canvas.logPair("RM.load",("e = "+e));
    e.printStackTrace();
	 }
    System.out.println(images[4]);
    System.out.println(images[5]);
    System.out.println(images[6]);
    // After the bulk load, the stage sets, the final figure and backdrops 4 to 6 are freed, so
    // only the shared set stays resident until a stage loads its own.
    releaseTemporary();
    unloadFinalFigure();
    releaseImages();
		return true;
	}
	/**
	 * Returns null instead of throwing when the file cannot be read or converted, running a gc in
	 * that case; mipmapping goes straight to the Texture constructor.
	 */
	public static final Texture loadTexture(String filename, boolean mipmapping)
	{
		Texture tex = null;
		try
		{
		 tex = new Texture(createBmp(filename), mipmapping);
		}
		catch(Exception e)
		{
 	    System.gc();
      String[] s = {"TEXTURE",""+filename,""+tex,""+e,""+Runtime.getRuntime().freeMemory()};
      e = null;
      tex = null;
		}
		return tex;
	}
	/**
	 * Image 7 is loaded first, and loadedCount starts at 2. With the current tables, totalCount is
	 * 10 action tables + 23 figures + 25 images + 18 textures = 76.
	 */
	public static final void loadStartupImages()
	{
   try
   {
     images[7] = Image.createImage(imagePaths[7]); //"/back.png"
     loadedCount = 2;
   }
   catch(Exception e)
   {
     e.printStackTrace();
   }
    totalCount = actionTables.length + figures.length + images.length + textures.length;
    loadMissing();
	}

	/**
	 * Keeps a single backdrop resident: the same id with a loaded image returns at once, otherwise
	 * releaseImages clears slots 4 to 6 first. Example: asking for 5 while 4 is current frees 4
	 * and loads 5. If loading fails, backdropIndex still changes, but the null slot makes the next
	 * call retry.
	 */
	public static final void loadImage(int id)
	{
  try
  {
    if((GameView.backdropIndex == id)&&(images[id] != null))
    {
     return;
    }
    else
    {
     releaseImages();
     GameView.backdropIndex = id;
     images[id] = Image.createImage(imagePaths[id]);
    }
  }
  catch(Exception e)
  {
    e.printStackTrace();
  }
 }
	/**
	 * Frees the previous stage set first, then loads set 0, 1 or 2; sets 1 and 2 share figure 16
	 * with texture 13, and any other code leaves no set loaded. Figures 9 and 17 use shared
	 * texture 17, which releaseTemporary never frees.
	 */
	public static final void loadFigureSet(int code)
	{
     releaseTemporary();
		try
		{		    
         switch(code)
         {
          case 0:
           figures[10] = new Figure(figurePaths[10]);
           figures[9] = new Figure(figurePaths[9]);
           textures[9] = loadTexture(texturePaths[9], true);
           figures[10].setTexture(textures[9]);
           figures[9].setTexture(textures[17]);
          break;
          case 1:
           figures[16] = new Figure(figurePaths[16]);
           figures[17] = new Figure(figurePaths[17]);
           textures[13] = loadTexture(texturePaths[13], true);
           figures[16].setTexture(textures[13]);
           figures[17].setTexture(textures[17]);
          break;
          case 2:
           figures[16] = new Figure(figurePaths[16]);
           figures[18] = new Figure(figurePaths[18]);
           textures[13] = loadTexture(texturePaths[13], true);
           textures[6] = loadTexture(texturePaths[6], true);
           figures[16].setTexture(textures[13]);
           figures[18].setTexture(textures[6]);
          break;
         }
		}
		catch(Exception e)
		{
		 e.printStackTrace();
		}
		System.gc();
	}
	
   /**
    * Loads texture tid, then, unless fid is -1, figure fid bound to it. A failed figure is
    * reported on standard output while the texture stays loaded.
    */
   public static final void loadFigure2(int fid,int tid)
   {
     textures[tid] = loadTexture(texturePaths[tid], true);
     if(fid != -1)
     {
      try
      {
       figures[fid] = new Figure(figurePaths[fid]);
       figures[fid].setTexture(textures[tid]);
      }
      catch(Exception e)
      {
       System.out.println("ERROR: loadFigure()");
      }
     }
   }
   public static final void loadFinalFigure()
   {
     loadFigure2(19,14);
   }
	/**
	 * One try covers all three loads, so a failure leaves that image and every later one null.
	 */
	public static final void loadLogos()
	{
		try
		{
		developerLogo = Image.createImage("/images/herocraft.png");
		partnerLogo = Image.createImage("/images/mobilecats.png");
		provImage = Image.createImage("/prov.png");
		}
		catch(Exception e) {}
	}
	/**
	 * micro3d objects are disposed before their slots are nulled; images have no dispose and are
	 * only dropped for the collector.
	 */
	public static final void disposeAll()
	{
		for (int i = 0; i < figures.length; i++)
		{
			if (figures[i] != null)
			{
				figures[i].dispose();
				figures[i] = null;
			}
		}
		for (int i = 0; i < textures.length; i++)
		{
			if (textures[i] != null)
			{
				textures[i].dispose();
				textures[i] = null;
			}
		}
		for (int i = 0; i < actionTables.length; i++)
		{
			if (actionTables[i] != null)
			{
				actionTables[i].dispose();
				actionTables[i] = null;
			}
		}
		for (int i = 0; i < images.length; i++)
		{
			if (images[i] != null)
				images[i] = null;
		}
		System.gc();
	}
	
	/**
	 * Scans the source bottom row first, matching each ARGB pixel against a color table of up to
	 * 256 entries, then writes a BMP with a 14-byte file header, a 40-byte DIB header, the palette
	 * and one index byte per pixel in bottom-up rows. Returns null if the image cannot be loaded.
	 */
	private static final byte[] createBmp(String fileName)
	{
	  final int DIB_HEADER_SIZE = 40;
	  final int BITS_PER_PIXEL = 8;
	  final int MAX_COLORS = 1 << BITS_PER_PIXEL;
	  byte result[] = null;
	 
       try
	   {
	    final int COLOR_TABLE_SIZE = MAX_COLORS * 4;

	    // Construct array containing the color table and pixel data.
	    int[] colorTable = new int[MAX_COLORS]; 
	    int numColors = 0;
	    // Create BMP structure 
	    {
	    	Image image = null;
	    	int width = 0;
	    	int height = 0;
	    	int[] argb = null;
	    	byte[] colorIndices = null;
	    	
	    	image = Image.createImage(fileName);
	        width = image.getWidth();
	        height = image.getHeight();
	        argb = new int[width * height];
	        image.getRGB(argb, 0, width, 0, 0, width, height);
	        colorIndices = new byte[width * height];
	        
	        for (int y = height - 1; y >= 0; y--)
	            for (int x = 0; x < width; x++)
	            {
		            // Find color in color table.
		            int color = argb[y * width + x];
	            	
		            // Linear search over colors seen so far; index equals numColors for a new
		            // color. Once 256 colors are stored, a new color is clamped to 255 and is not
		            // added, because 255 is below numColors.
		            int index = 0;
		            for(; index < numColors; index++)
	                if (color == colorTable[index])
	                    break;

		            // Keep the index inside the color table.
		            if (index >= colorTable.length)
		            	index = colorTable.length - 1; // Use the last entry.

		            // Write index into the correct position in the array of color indices,
		            // i.e., at row height - 1 - y (since BMP format is 'upside down').
		            colorIndices[(height - 1 - y) * width + x] = (byte) index;

		            // Add the found color... i.e., if it wasn't found above.
		            if (index >= numColors)
		            	colorTable[numColors++] = color;
		        }
	            
	    	// 14 + 40 + 256 * 4 gives a fixed 1078-byte pixel offset; a 16 by 16 texture totals
	    	// 1078 + 256 = 1334 bytes.
	    	final int HEADER_SIZE = 14 + DIB_HEADER_SIZE + COLOR_TABLE_SIZE;
	    	final int SIZE = HEADER_SIZE + width * height;
	    	int i = 0;
	    	result = new byte[SIZE]; 
	        // Write BMP header.
	        {
	            result[0] = (byte)'B'; // Magic number.
	            result[1] = (byte)'M';
	            i = 2;
	        	i = writeInt(SIZE, result, i);      // Size of file.
	    	    i = writeInt(0, result, i);         // Reserved.
	    	    i = writeInt(HEADER_SIZE, result, i); // Data offset.
	            i = writeInt(DIB_HEADER_SIZE, result, i); // Size of DIB header.
	            i = writeInt(width, result, i);     // Width of bitmap.
	            i = writeInt(height, result, i);    // Height of bitmap.
	            i = writeShort((short)1, result, i); // Number of planes (always 1).
	            i = writeShort((short)BITS_PER_PIXEL, result, i); // Bits per pixel.
	            i = writeInt(0, result, i); // Compression.
	            i = writeInt(width * height, result, i); // Size of image in bytes.
	            i = writeInt(0, result, i); // Horizontal pixels per meter.
	            i = writeInt(0, result, i); // Vertical pixels per meter.
	            i = writeInt(0, result, i); // Number of colors.
	            i = writeInt(0, result, i); // Number of important colors.
	        }
	        // Write color table.
	        {
	            // Palette entries are written blue, green, red, then zero, which is BMP order;
	            // unused slots stay zero.
	            for (int c = 0; c < colorTable.length; c++)
	            {
	                result[i + 0] = (byte)((colorTable[c] >>>  0) & 0xFF);
	                result[i + 1] = (byte)((colorTable[c] >>>  8) & 0xFF);
	                result[i + 2] = (byte)((colorTable[c] >>> 16) & 0xFF);
	                result[i + 3] = 0;
	                i += 4;
	            }
	        }
	        // Write pixel data.
	        {
	        	// The indices are already bottom-up, so they are copied unchanged, one byte per
	        	// pixel with no row padding.
	        	for(int ii=0;ii<colorIndices.length;ii++)
	        	{
	        	    result[i+ii] = colorIndices[ii];
	        	}
	        }
	    }

	   }
	   catch (Exception e)
	   {
      String[] s = {"createBMP",""+fileName,""+e};
      e.printStackTrace();
      e = null;
	   }

		return result;
	}

	/**
	 * Writes low byte first, as BMP requires, and returns the next offset so calls can chain; 1334
	 * (0x536) is written as 0x36, 0x05, 0, 0.
	 */
	private static int writeInt(int intData, byte[] data, int offset)
	{
		for (int i = 0; i < 4; i++)
			data[i + offset] = (byte)((intData >>> (i * 8)) & 0xFF);
		return (offset + 4);
	}
	/**
	 * Same little-endian scheme as writeInt, over two bytes.
	 */
	private static int writeShort(short shortData, byte[] data, int offset)
	{
	    for (int i = 0; i < 2; i++)
	        data[i + offset] = (byte)((shortData >>> (i * 8)) & 0xFF);
	    return (offset + 2);
	}
 
   /**
    * Drops only backdrop slots 4 to 6; every other image stays loaded.
    */
   public static final void releaseImages()
   {
    images[4] = images[5] = images[6] = null;
    System.gc();
   }
	/**
	 * Frees everything loadFigureSet can create: figures 9, 10, 16, 17 and 18 and textures 6, 9
	 * and 13, each checked for null first.
	 */
	public static final void releaseTemporary()
	{
    if(textures[6] != null) textures[6].dispose();
    if(textures[13] != null) textures[13].dispose();
    if(textures[9] != null) textures[9].dispose();
    if(figures[18] != null) figures[18].dispose();
    if(figures[16] != null) figures[16].dispose();
    if(figures[10] != null) figures[10].dispose();
    if(figures[9] != null) figures[9].dispose();
    if(figures[17] != null) figures[17].dispose();

    textures[6] = textures[13] = textures[9] = null;
    figures[9] = figures[17] = figures[18] = figures[16] = figures[10] = null;
    System.gc();
	}
	/**
	 * Counterpart of loadFigure2: an fid of -1 frees only the texture.
	 */
	public static final void unloadFigure(int fid,int tid)
	{
    if(fid != -1)
    {
     if(figures[fid] != null) figures[fid].dispose();
     figures[fid] = null;
    }
    if(textures[tid] != null) textures[tid].dispose();
    textures[tid] = null;
    System.gc();
	}
   public static final void unloadFinalFigure()
   {
     unloadFigure(19,14);
   }

	public static final void releaseLogos()
	{
    developerLogo = partnerLogo = provImage = null;
		System.gc();
	}
}
