/*
 * Plays a timed intro sequence driven by a state number. init loads thirteen logo images and a
 * shared image from the logo pack, and must run before update and paint. update moves through five
 * states: a splash delay, a two-key choice that turns sound on or off and saves it in slot 0, a
 * short pause, a staggered three-part animation with a sound, and a final switch to screen 2.
 * paint draws the images that belong to the current state and to stateTimer.
 */
import javax.microedition.lcdui.Graphics;

public final class LogoScreen
implements ImageBank
{
	private int frameCount, anim2;
	private int state;
	private SpriteSheet logo;
	private int anim1;
	private int stateTimer;
	private int anim0;
	
	public LogoScreen()
	{
		// The frame delay is set when the screen is constructed, before init is called.
		Engine.frameDelay = 100;
	}
	
	public final void init()
	{
		this.state = 0;
		this.stateTimer = 0;
	
		GameUtil.openPack("/logo.pak");
		this.logo = new SpriteSheet();
		for(int i = 0; i < 13; i++)
		{
			this.logo.add(GameUtil.loadImage(i));
		}
		Engine.commonImage = GameUtil.createImage(GameUtil.loadData(13));
		GameUtil.closePack();
		// Slot 0 is created only when it is missing, so saved settings from an earlier run are
		// kept.
		if (!Engine.hasSlot(0))
			Engine.initSlot(0);

	
		this.frameCount = 0;
	}
	
	public final void update()
	{
		switch(this.state)
		{
		case 0:
			// frameCount is increased at the end of every update and is reset to 0 by init, so
			// this equality first holds on the 21st update.
			if(this.frameCount == 20)
			{
				this.state = 1;
				Engine.setSoftKeys(this.logo, 11, 12);
			}
			break;
		case 1:
			if(this.state == 1)
			{
				// Key mask 0x10000 turns sound on: it stores option value 3, saves the slot, and
				// loads four sounds. Each load adds 5 to loadProgress, 20 in all.
				if(Engine.isKeyPressed(0x10000))
				{
					Engine.setOption(0, 3);
					Engine.saveSlot(0);
					GameUtil.openPack("/sound.pak");
					for(int i = 0; i < 4; i++)
					{
						GameUtil.loadProgress = 5 + GameUtil.loadProgress;
						Sound.load(i, -1);
					}
					Sound.setVolume(100);
					GameUtil.closePack();
					this.state = 2;
					Engine.prepare(Banner.primary);
					Engine.prepare(Banner.secondary);
				} else
				if(Engine.isKeyPressed(0x20000))
				{
					this.state = 2;
					Engine.prepare(Banner.primary);
					Engine.prepare(Banner.secondary);
					Engine.setOption(0, 0);
					Sound.setVolume(0);
					Engine.saveSlot(0);
				}
			}
			break;
		case 2:
			// The post-increment compares the old value, so the timer counts 0 through 10 and the
			// state changes on the 11th update in state 2.
			if(this.stateTimer++ >= 10)
			{
				this.stateTimer = 0;
				this.state = 3;
				this.anim1 = 0;
				this.anim0 = 2;
				this.anim2 = 1;
				Sound.play(3);
			}
			break;
		case 3:
			// Each anim counter cycles 0, 1, 2 from a different start value (2, 0, 1). anim0 steps
			// on every update, anim1 from timer 4 on, and anim2 from timer 8 on. The state ends
			// once the timer passes 32, after 33 updates.
			stateTimer++;
			if (stateTimer >= 0)
				this.anim0 = (this.anim0 < 2 ? this.anim0 + 1 : 0);
			if (stateTimer >= 4)
				this.anim1 = (this.anim1 < 2 ? this.anim1 + 1 : 0);
			if (stateTimer >= 8)
				this.anim2 = (this.anim2 < 2 ? this.anim2 + 1 : 0);

			if (stateTimer > 32) {
				this.stateTimer = 0;
				this.state = 4;
			}
			break;
		case 4:
			Sound.stop();
			Engine.switchScreen(2);
			break;
		}
		this.frameCount++;
	}
	
	public final void paint(Graphics graphics)
	{
		Engine.clearScreen(graphics, 0xff000000);
		if(this.logo != null)
		{
			if(this.state == 0)
				this.logo.drawAligned(graphics, 0, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 3);
			if(this.state == 1)
			{
				this.logo.drawAligned(graphics, 0, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 3);
				this.logo.drawAligned(graphics, 1, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 33);
			}
			if(this.state == 2)
			{
				this.logo.drawAligned(graphics, 2, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 3);
				// The three 51x102 cells sit side by side at x offsets 43, 94 and 145 from the
				// origin.
				this.logo.drawAligned(graphics, 3, Engine.originX + 43, Engine.originY + 101, 51, 102, 0, 3); 
				this.logo.drawAligned(graphics, 4, Engine.originX + 43 + 51, Engine.originY + 101, 51, 102, 0, 3);
				this.logo.drawAligned(graphics, 5, Engine.originX + 43 + 102, Engine.originY + 101, 51, 102, 0, 3);
			}
			if(this.state == 3)
			{
				logo.drawAligned(graphics, 2, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 3);
				// Each animated cell is shown for 14 timer ticks (1–14, 5–18, 9–22). After that
				// the fixed image 3, 9 or 10 takes its place. The cells are drawn 4 px higher than
				// in state 2.
				if (stateTimer > 0 && stateTimer <= 14) 
				logo.drawAligned(graphics, 6 + anim0, Engine.originX + 43 + 51, Engine.originY + 101 - 4, 51, 102, 0, 3);
				if (stateTimer > 4 && stateTimer <= 18) 
				logo.drawAligned(graphics, 6 + anim1, Engine.originX + 43 - 1, Engine.originY + 101 - 4, 51, 102, 0, 3);
				if (stateTimer > 8 && stateTimer <= 22) 
				logo.drawAligned(graphics, 6 + anim2, Engine.originX + 43 + 102 + 2, Engine.originY + 101 - 4, 51, 102, 0, 3);
				if (stateTimer > 14) 
				logo.drawAligned(graphics, 3, Engine.originX + 43 + 51, Engine.originY + 101 - 4, 51, 102, 0, 3);
				if (stateTimer > 18) 
				logo.drawAligned(graphics, 9, Engine.originX + 43 - 1, Engine.originY + 101 - 4, 51, 102, 0, 3);
			if (stateTimer > 22)
				logo.drawAligned(graphics, 10, Engine.originX + 43 + 102 + 2, Engine.originY + 101 - 4, 51, 102, 0, 3);
		}
		// State 4 repeats the finished layout from the end of state 3 while update stops the sound
		// and switches screens.
		if(this.state == 4)
		{
			this.logo.drawAligned(graphics, 2, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 3);
			logo.drawAligned(graphics, 9, Engine.originX + 43 - 1, Engine.originY + 101 - 4, 51, 102, 0, 3);
			logo.drawAligned(graphics, 3, Engine.originX + 43 + 51, Engine.originY + 101 - 4, 51, 102, 0, 3);
			logo.drawAligned(graphics, 10, Engine.originX + 43 + 102 + 2, Engine.originY + 101 - 4, 51, 102, 0, 3);
			}
		}
	}

}
