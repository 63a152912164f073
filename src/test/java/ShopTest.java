/*
 * Walks the pause dialog's shop during play: the item menu, item descriptions in a ScrollText, and
 * billing over the emulator's SMS connection. Private SmsPurchaseScreen fields are read through
 * reflection; the tests treat state 1 as a billing in progress, 2 as success and 3 as failure.
 * Connection.paid selects which of the two ends a billing reaches. forgetPurchases runs after each
 * test to clear that flag, the purchased flags, the sent counts and the CHIBI_SMS record store, so
 * no purchase carries over to the next test.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The SMS shop of the pause dialog: its menu, the texts, an unpaid and a paid billing. */
public class ShopTest extends GameDriver
{
	static int state()
	{
		return (Byte) field(SmsPurchaseScreen.class, "state");
	}

	static Object shop(String name)
	{
		return field(SmsPurchaseScreen.class, name);
	}

	static ScrollText text()
	{
		return (ScrollText) field(field(game(), "shop"), "text");
	}

	/** The pause dialog's third item: the shop's item menu, the marker on 技能无限. */
	static void openShop()
	{
		// Soft left opens the pause dialog, two DOWNs and FIRE choose its third item, and after
		// one more frame UP puts the marker on the first menu item.
		press(SOFT_LEFT);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		frames(1);
		press(UP);
	}

	/** Until the billing thread is done: sending, or sent but its connection not closed yet. */
	static void waitBilling() throws Exception
	{
		// Billing runs on another thread, so this polls every 10 ms, up to 500 times; it also
		// waits for the connection to close, so the next send starts with the counts in step.
		for (int i = 0; i < 500 && (state() == 1 || Connection.sent > Connection.closed); i++)
			Thread.sleep(10);
	}

	/** Buys item 0 (技能无限) or 1 (直接获胜) of the menu, up to the success page. */
	static void buy(int choice) throws Exception
	{
		openShop();
		if (choice == 1)
			press(DOWN);
		// The first two soft lefts open and confirm the item, and the third sends, which must
		// raise Connection.sent by exactly one and carry that item's code.
		press(SOFT_LEFT);
		press(SOFT_LEFT);
		int sent = Connection.sent;
		press(SOFT_LEFT);
		waitBilling();
		assertEquals(2, state());
		assertEquals(sent + 1, Connection.sent);
		assertEquals(choice == 0 ? "YOUR_BILLING_CODE_2" : "YOUR_BILLING_CODE_4", Connection.payload);
		paint();
	}

	static void drag(int fromY, int toY)
	{
		canvas.pointerPressed(120, fromY);
		frames(1);
		canvas.pointerDragged(120, toY);
		frames(1);
		canvas.pointerReleased(120, toY);
		frames(1);
	}

	@After
	public void forgetPurchases()
	{
		Connection.paid = false;
		// Index 1 is set by buying menu choice 0 and index 3 by choice 1, the item numbers the
		// menu test reads.
		SmsPurchaseScreen.purchased[1] = SmsPurchaseScreen.purchased[3] = false;
		Arrays.fill((byte[]) shop("sentCount"), (byte) 0);
		try
		{
			// Opening with false fails when the store does not exist, and the empty catch lets
			// tests that saved nothing pass through.
			RecordStore.openRecordStore("CHIBI_SMS", false).closeRecordStore();
			RecordStore.deleteRecordStore("CHIBI_SMS");
		}
		catch (Exception e)
		{
		}
	}

	@Test
	public void menuDescriptionsScrollAndBackToTheStage()
	{
		newGame();
		openShop();
		assertEquals(7, Engine.mode);
		assertTrue(SmsPurchaseScreen.choosing);
		assertEquals((byte) 0, shop("selection"));
		// A second DOWN keeps the selection at 1 and UP returns it to 0, so it stops at both ends.
		press(DOWN);
		assertEquals((byte) 1, shop("selection"));
		press(DOWN);
		assertEquals((byte) 1, shop("selection"));
		press(UP);
		assertEquals((byte) 0, shop("selection"));
		press(SOFT_LEFT);
		assertFalse(SmsPurchaseScreen.choosing);
		assertEquals((byte) 1, shop("item"));
		ScrollText text = text();
		String[] descriptions = (String[]) shop("descriptions");
		assertEquals(descriptions[1].substring(0, 14), ((String[]) field(text, "lines"))[0]);
		// a text that fits its box reaches its end at the first scroll key
		text.setText(descriptions[4]);
		ScrollText.reachedEnd = false;
		press(DOWN);
		assertEquals(0, field(text, "scrollPos"));
		assertTrue(ScrollText.reachedEnd);
		// the shop's lines joined one by one until the text scrolls past the first drag, whatever
		// the font measures: it scrolls by the keys and the pointer
		int line = (Integer) field(text, "lineSpacing");
		String[] pieces = (descriptions[1] + "|" + descriptions[3]).split("\\|");
		StringBuffer joined = new StringBuffer(pieces[0]);
		// Pieces of descriptions 1 and 3 are added in turn until the overflow passes one line plus
		// 20 px, so neither the key step of lineSpacing nor the 20 px drag reaches the end.
		for (int i = 1; ; i++)
		{
			text.setText(joined.toString());
			if ((Integer) field(text, "contentHeight") - (Integer) field(text, "viewHeight") > line + 20)
				break;
			joined.append('|').append(pieces[i % pieces.length]);
		}
		assertFalse(ScrollText.reachedEnd);
		press(DOWN);
		assertEquals(line, field(text, "scrollPos"));
		// Dragging from 200 to 180 scrolls 20 px past the key's line; dragging 300 px then stops
		// at contentHeight - viewHeight.
		drag(200, 180);
		assertEquals(line + 20, field(text, "scrollPos"));
		drag(300, 0);
		assertTrue(ScrollText.reachedEnd);
		assertEquals((Integer) field(text, "contentHeight") - (Integer) field(text, "viewHeight"), field(text, "scrollPos"));
		// a style marker counts once, though the text is parsed again with room for the bar
		text.setText("`sS" + joined);
		assertEquals(1, ((int[][]) field(text, "styleRuns")).length);
		paint();
		// Soft right goes back to the menu, where DOWN and soft left open item 3; two soft rights
		// leave the shop, and a frame later the mode is 1.
		press(SOFT_RIGHT);
		assertTrue(SmsPurchaseScreen.choosing);
		press(DOWN);
		press(SOFT_LEFT);
		assertEquals((byte) 3, shop("item"));
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		frames(1);
		assertEquals(1, Engine.mode);
	}

	@Test
	public void unpaidBillingFailsRetriesAndBuysNothing() throws Exception
	{
		newGame();
		openShop();
		press(SOFT_LEFT);
		press(SOFT_LEFT);
		assertEquals(Boolean.TRUE, shop("confirming"));
		// The send happens while this test holds the lock on Connection.class, and state 1 is
		// asserted and painted inside it; state 3 is checked only after the block ends.
		synchronized (Connection.class)
		{
			press(SOFT_LEFT);
			assertEquals(1, state());
			paint();
		}
		waitBilling();
		assertEquals(3, state());
		synchronized (Connection.class)
		{
			// Soft left on the failure page sends again; the loop waits up to 5 s for state 1.
			press(SOFT_LEFT);
			for (int i = 0; i < 500 && state() != 1; i++)
				Thread.sleep(10);
			assertEquals(1, state());
		}
		waitBilling();
		assertEquals(3, state());
		paint();
		press(SOFT_RIGHT);
		frames(1);
		assertEquals(1, Engine.mode);
		// Neither purchased flag may be set after two failed sends.
		assertFalse(SmsPurchaseScreen.purchased[1] || SmsPurchaseScreen.purchased[3]);
	}

	@Test
	public void boughtItemIsKeptAndShownAsBought() throws Exception
	{
		newGame();
		// paid is reset in finally, so a failed assertion cannot leave later billings succeeding.
		Connection.paid = true;
		try
		{
			buy(0);
			press(SOFT_RIGHT);
		}
		finally
		{
			Connection.paid = false;
		}
		// With the flag cleared, constructing a new SmsPurchaseScreen must set it again.
		SmsPurchaseScreen.purchased[1] = false;
		new SmsPurchaseScreen();
		assertTrue(SmsPurchaseScreen.purchased[1]);
		frames(1);
		openShop();
		// The bought item opens as item 4, before and after soft left, and the next soft left
		// returns to the menu without asking for confirmation.
		assertEquals((byte) 4, shop("item"));
		press(SOFT_LEFT);
		assertEquals((byte) 4, shop("item"));
		assertEquals("该计费点已购买！", ((String[]) field(text(), "lines"))[0]);
		press(SOFT_LEFT);
		assertEquals(Boolean.FALSE, shop("confirming"));
		assertTrue(SmsPurchaseScreen.choosing);
	}

	@Test
	public void paidItemsFreeTheRageAndSkipTheStage() throws Exception
	{
		newGame();
		Connection.paid = true;
		try
		{
			buy(0);
			press(SOFT_RIGHT);
			frames(1);
			assertEquals(1, Engine.mode);
			Box player = player();
			// With item 0 bought, rage at 50 is 100 after one frame and still 100 three frames
			// after KEY_NUM3 puts the player in state 13.
			player.timers[1] = 127;
			player.stats[1] = 50;
			frames(1);
			assertEquals(100, player.stats[1]);
			press(Canvas.KEY_NUM3);
			assertEquals(13, player.state);
			frames(3);
			assertEquals(100, player.stats[1]);
			GameScreen old = game();
			buy(1);
			press(SOFT_RIGHT);
			// Buying item 1 must bring mode 3 within 3 frames, then a new GameScreen in mode 1 on
			// stage 1, with 1 saved under key 1.
			assertTrue(until(new Condition() { public boolean holds() { return Engine.mode == 3; } }, 3));
			// Held in an array because the anonymous class can read only final locals.
			final GameScreen[] first = {old};
			assertTrue(until(new Condition() { public boolean holds() { return game() != first[0] && Engine.mode == 1; } }, 10));
			assertEquals(1, field(game(), "stage"));
			Engine.closeRecord();
			assertEquals(1, Engine.loadInt(1));
		}
		finally
		{
			Connection.paid = false;
		}
	}
}
