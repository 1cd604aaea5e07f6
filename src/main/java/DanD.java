/*
 * Runs the MIDlet's life cycle and its single game thread. The constructor binds the display and
 * creates the thread, and startApp shows the canvas and starts that thread once. run() then loads
 * fonts and localized strings, shows timed logo fades, builds the sound manager and startup
 * assets, and loops. Each pass of the loop counts frames per second, draws the screen chosen by
 * GameView.gameState, sleeps briefly, then advances that state frameSteps times. The static fields
 * hold the loaded UI strings, soft-key codes and sound manager; the loop ends once
 * GameView.exitRequested turns true, and destroyApp then frees all assets.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DanD extends MIDlet implements Runnable
{
	public void destroyApp(boolean unconditional)
	{
	   // Setting exitRequested ends the while loop in run(), so the game thread stops after the app
	   // is destroyed.
	   GameView.exitRequested = true;
	   // Disposes the figures, textures and action tables held by GameAssets and drops its images
	   // before the platform is told the MIDlet is gone.
	   GameAssets.disposeAll();
		notifyDestroyed();
		stopSound();
	}

	/**
	 * Created in the constructor and started only on the first startApp call, guarded by started,
	 * because a Thread can be started once.
	 */
	private Thread gameThread;
	public static GameView canvas = new GameView();
	public static boolean ready = false;
	public static int fps = 0;
	public static long frameStartTime = 0;
	public static long frameEndTime = 0;
	public static Display display;
	private static boolean updatesSuspended = false;
	public static long currentSecond = 0;
	/**
	 * Number of update steps run after each drawn frame; run() repeats the whole update chain this
	 * many times.
	 */
	public static int frameSteps = 1;
	public static boolean paused = false;
	private static boolean started = false;

	/**
	 * Background color for the optional startup image fade; loadStrings replaces it with the
	 * ProvColor resource value, with white as the fallback.
	 */
	static int provColor = 0xffffff;
	
	public static SoundManager sound;

    public static String zoneText;
    public static String loadingText,exitText,scoresText;
    public static String okText,nextText,skipText;
    public static String backText,clearText,saveText,nameText,wellDoneText;
    public static String[] menuItems,difficultyNames;
    public static String[] trailTexts = new String[8];
    public static String[] hintTexts = new String[8];
    public static String[] helpTexts = new String[8];
    public static String[] creditLines = new String[17];
    public static String levelText,ofText,pauseText;
    public static String soundOnText,soundOffText,vibraOnText,vibraOffText;
    public static String cheatOnText,cheatOffText;
    /**
     * Passed to SoundManager.setPriority in run(); loadStrings overwrites it from SOUND_PRIORITY
     * first, so this default only lasts until then.
     */
    public static String soundPriority = "MIN_PRIORITY";

	/**
	 * Reads all UI text from /res.dat into the static fields; run() calls it after
	 * Utils.loadFonts, and the credits block below measures text with Utils.textWidth.
	 */
	public static final void loadStrings()
	{
	 ResourceBundle rb = new ResourceBundle("/res.dat");
    loadingText = rb.getString("LOADING");
    exitText = rb.getString("EXIT");
    okText = rb.getString("OK");
    zoneText = rb.getString("ZONE");
    backText = rb.getString("BACK");
    saveText = rb.getString("SAVE");
    nextText = rb.getString("NEXT");
    skipText = rb.getString("SKIP");
	 menuItems = new String[]
	             {
	              rb.getString("PLAY"),
	              rb.getString("LOAD"),
	              rb.getString("TRAINING"),
	              rb.getString("HISCORES"),
	              rb.getString("OPTIONS"),
	              rb.getString("HELP"),
	              rb.getString("CREDITS"),
	              rb.getString("EXIT")
	              };
	  // All eight GameView.records entries get the same DRAGON string.
	  GameView.records = new String[]
	                     {
	                   		rb.getString("DRAGON"),
	                   		rb.getString("DRAGON"),
	                   		rb.getString("DRAGON"),
	                   		rb.getString("DRAGON"),
	                   		rb.getString("DRAGON"),
	                   		rb.getString("DRAGON"),
	                   		rb.getString("DRAGON"),
	                   		rb.getString("DRAGON")
	                   	};
	 pauseText = rb.getString("PAUSE");
	 soundOnText = rb.getString("SOUND_ON");
	 soundOffText = rb.getString("SOUND_OFF");
	 vibraOnText = rb.getString("VIBRA_ON");
	 vibraOffText = rb.getString("VIBRA_OFF");
	difficultyNames = new String[]
	     {
	    		  rb.getString("DIFF_EASY"),
        		  rb.getString("DIFF_MEDIUM"),
        		  rb.getString("DIFF_HARD")
	    };
	scoresText = rb.getString("SCORES");
	levelText = rb.getString("LEVEL");
	ofText = rb.getString("OF");
	nameText = rb.getString("NAME");
	clearText = rb.getString("CLEAR");
	wellDoneText = rb.getString("WELL_DONE");
	cheatOnText = rb.getString("CHEAT_ON");
	cheatOffText = rb.getString("CHEAT_OFF");
	// Keys are numbered from 0, so each eight-entry array reads suffixes 0 through 7, e.g. TRL_0
	// to TRL_7.
	for(int i=0;i<trailTexts.length;i++)
	{
	 trailTexts[i] = rb.getString("TRL_"+i);
	}
	for(int i=0;i<hintTexts.length;i++)
	{
	 hintTexts[i] = rb.getString("HT_"+i);
	}
	for(int i=0;i<hintTexts.length;i++)
	{
	 helpTexts[i] = rb.getString("HELP_"+i);
	}
	 String[] ww = {"WWW.GAMESTUDIO.EXAMPLE",""};
	 // When the address is wider than the screen, it is split over two credit lines; otherwise the
	 // second line stays empty and shows blank.
	 if(Utils.textWidth(ww[0]) > GameView.screenWidth)
	 {
	  ww[0] = "WWW.GAMESTUDIO";
	  ww[1] = ".EXAMPLE";
	 }
	 // cc walks the credit slots in order; the seventeen assignments below fill all 17 entries of
	 // creditLines, so adding a line needs a larger array.
	 int cc = 0;
    creditLines[cc++] = rb.getString("CS_0");
    creditLines[cc++] = "GAMESTUDIO";
    creditLines[cc++] = ww[0];
    creditLines[cc++] = ww[1];
    creditLines[cc++] = " ";
    creditLines[cc++] = rb.getString("CS_1");
    creditLines[cc++] = rb.getString("CS_2");
    creditLines[cc++] = rb.getString("CS_3");
    creditLines[cc++] = " ";
    creditLines[cc++] = rb.getString("CS_4");
    creditLines[cc++] = rb.getString("CS_5");
    creditLines[cc++] = " ";
    creditLines[cc++] = rb.getString("CS_6");
    creditLines[cc++] = rb.getString("CS_7");
    creditLines[cc++] = rb.getString("CS_8");
    creditLines[cc++] = " ";
    creditLines[cc++] = rb.getString("CS_9");
    provColor = rb.getInt("ProvColor",0xffffff);
    soundPriority = rb.getString("SOUND_PRIORITY");
    // The second argument of getInt is the value kept when the key is absent, so the current
    // SoftKeys codes survive a resource file without these keys.
    SoftKeys.keyLeftCode = rb.getInt("LSK_1",SoftKeys.keyLeftCode);
    SoftKeys.keyLeftAltCode = rb.getInt("LSK_2",SoftKeys.keyLeftAltCode);
    SoftKeys.keyUpCode = rb.getInt("RSK_1",SoftKeys.keyUpCode);
    SoftKeys.keyUpAltCode = rb.getInt("RSK_2",SoftKeys.keyUpAltCode);

	 System.gc();
	}

   /**
    * Setting paused makes the loop in run() only yield until startApp clears it.
    */
   public final void pauseApp()
   {
    paused = true;
    canvas.hideNotify();
   }

	/**
	 * Any error from the sound manager is swallowed, including the case where sound stayed null
	 * because its construction failed in run().
	 */
	public static final void playSound(int id, int repeats)
	{
	 try
	 {
	  sound.play(id, repeats);
	 }
	 catch(Exception e) {}
	}
	public final void run()
	{
		GameAssets.loadLogos();
		Utils.loadFonts(this,"/fonts/");
		loadStrings();

		// The optional image is shown only if it loaded; the two logos below are faded in
		// regardless, each held for three seconds.
		if(GameAssets.provImage != null)
		{
	   canvas.drawFade(GameAssets.provImage,provColor);
	   try
	   {Thread.sleep(3000);}
	   catch (InterruptedException ie){}
		}

		canvas.drawFade(GameAssets.developerLogo,0xFFFFFF);

	   try
	   {Thread.sleep(3000);}
	   catch (InterruptedException ie){}

		canvas.drawFade(GameAssets.partnerLogo,0xFFFFFF);

	   try
	   {Thread.sleep(3000);}
	   catch (InterruptedException ie){}

		GameAssets.releaseLogos();

		// If SoundManager construction fails, sound stays null; playSound and stopSound catch the
		// resulting exception.
		try
		{
		String soundFiles[] = {"/snd/intro","/snd/jump","/snd/walk","/snd/bonus"};
		sound = new SoundManager(this, canvas,soundFiles);
		sound.setPriority(soundPriority);
		}
		catch(Exception e) {}

		GameAssets.loadStartupImages();

		canvas.startGame();

		while(!GameView.exitRequested)
		{
			if(paused)
			{
				Thread.yield();
				continue;
			}

			// fps counts passes within the current wall-clock second, so it holds the running
			// count, not the last full second's total: three passes in second 12 give 1, 2, 3, and
			// the first pass in second 13 resets it to 1.
			if(currentSecond == (System.currentTimeMillis() / 1000))
				fps++;
			else
			{
				currentSecond = (System.currentTimeMillis() / 1000);
				fps = 1;
			}

			frameStartTime = System.currentTimeMillis();

			// gameState picks the screen to draw: 2 and 16 share the gameplay render, 7 and 15
			// share options with a flag set for 15, and states without a case, such as 12, draw
			// nothing.
			if(!updatesSuspended)
				switch(GameView.gameState)
				{
					case 1:
						canvas.renderStageIntro();
						break;
					case 2:
					case 16:
						canvas.render();
						break;
					case 3:
						canvas.renderHud();
						break;
					case 4:
						canvas.renderTransition();
						break;
					case 5:
						canvas.renderFinal();
						break;
					case 6:
						canvas.renderScores();
						break;
					case 7:
					case 15:
					   canvas.renderOptions(GameView.gameState == 15);
						break;
					case 8:
						canvas.renderPause();
						break;
					case 9:
						canvas.renderCameraView();
						break;
					case 10:
				      try
					   {
				      canvas.renderLoading();
					   }
						catch(Exception e)
						{
						 e.printStackTrace();
						}
						break;
					case 17:
						canvas.renderTitle();
						break;
				}

			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException ie){}

				frameEndTime = System.currentTimeMillis();

			// States 2 and 16 advance the game, then the else-if chain picks one update for 1, 6,
			// 7/15, 3, 5 or 8, and 4, 9 and 12 are tested separately. A state changed by an
			// earlier call in the same step can therefore trigger a later call.
			for (int i = 0; i < frameSteps; i++)
			{
				if ((GameView.gameState == 2)||(GameView.gameState == 16))
					canvas.updateGame();
				if (GameView.gameState == 1)
					canvas.updateSelection();
				else if (GameView.gameState == 6)
						canvas.updateResults();
				else if ((GameView.gameState == 7)||(GameView.gameState == 15))
						canvas.updateOptions();
				else if (GameView.gameState == 3)
					canvas.updateStageIntro();
				else if (GameView.gameState == 5)
						canvas.updateEnd();
				else if (GameView.gameState == 8)
						canvas.updateNameEntry();
				// An exception from the state-4 update is printed, and the loop keeps running
				// instead of ending the thread.
				try
				{
				if (GameView.gameState == 4)
					canvas.updateGameplay();
				}
				catch(Exception e)
				{
				 e.printStackTrace();
				}
				if (GameView.gameState == 9)
						canvas.updateMenu();
				if (GameView.gameState == 12)
					canvas.beginStage();
			}
		}
		// Reached once exitRequested is set, on the game thread itself.
		destroyApp(true);
	}

	/**
	 * Also called when resuming after pauseApp: it clears paused and shows the canvas again, but
	 * starts the thread only the first time.
	 */
	public final void startApp()
	{
	 paused = false;
	 display.setCurrent(canvas);

	 if(!started)
	 {
	  gameThread.start();
	  started = true;
	 }
	}
	public static final void stopSound()
	{
	 try
	 {
    sound.stop();
	 }
	 catch (Exception e) {}
	}
	/**
	 * Runs before startApp, so display and gameThread are ready when startApp uses them.
	 */
	public DanD()
	{
	 display = Display.getDisplay(this);
	 gameThread = new Thread(this);
	}
}
