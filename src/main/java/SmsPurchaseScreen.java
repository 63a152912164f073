/*
 * Sells in-game items by sending a premium text message, tracks how many messages each item has
 * sent, and saves purchase flags to a record store. The game calls open() to build the dialog,
 * then calls update() and paint() every frame. A confirm key starts run() on a new thread, which
 * sends the message and then sets the shared static state. update() and paint() read that state to
 * choose the next prompt. The item being bought is the static item, and it indexes every per-item
 * array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * All progress fields are static, so they are shared by every instance and survive between
 * screens, while the sprites and text layout belong to one instance.
 */
public final class SmsPurchaseScreen implements Runnable {
	private static String[] smsCodes = new String[]{"YOUR_BILLING_CODE_1", "YOUR_BILLING_CODE_2", "YOUR_BILLING_CODE_3", "YOUR_BILLING_CODE_4"};
	private static String[] smsNumbers = new String[]{"106500000", "106500000", "106500000", "106500000"};
	private static byte item;
	private ScrollText text = null;
	/**
	 * Messages sent so far and messages needed, per item index 0 to 3; an item counts as bought
	 * once sentCount reaches requiredCount, which is one message for each item here.
	 */
	private static byte[] sentCount = new byte[4];
	private static byte[] requiredCount = new byte[]{1, 1, 1, 1};
	public static boolean[] purchased = new boolean[4];
	private static byte selection = 0;
	/**
	 * 0 shows the confirmation, 1 is sending, 2 means sent, 3 means failed, 4 means the send was
	 * refused with a SecurityException, and 5 is a waiting screen that update() no longer handles.
	 */
	private static byte state = 0;
	static boolean choosing = false;
	private static String[] menuItems = new String[]{"技能无限", "直接获胜"};
	private static String[] descriptions = new String[]{"游戏名称：纵横三国之赤壁鏖战|服务提供商：示例游戏工作室|道具名称：正版验证|资费说明：200点（折合人民币2元）|点击“确认”按钮发送短信确认购买。|-----------------|开启游戏剩余关卡，只需2元。一次购买，终身使用！(扣费需要发送短信，请确认发送)", "游戏名称：纵横三国之赤壁鏖战|服务提供商：示例游戏工作室|道具名称：技能无限|资费说明：300点（折合人民币3元）|点击“确认”按钮发送短信确认购买。|-----------------|关键的时刻技能释放不出来？只需3元，就能开启技能无限，任何时候都能释放威力强劲的技能，一次购买，终身使用！(扣费需要发送短信，请确认发送)", "游戏名称：纵横三国之赤壁鏖战|服务提供商：示例游戏工作室|道具名称：快速复活|资费说明：200点（折合人民币2元）|点击“确认”按钮发送短信确认购买。|-----------------|战斗失败？不怕，购买快速复活，马上满状态原地复活！只需2元，点击确认立刻复活！(扣费需要发送短信，请确认发送)", "游戏名称：纵横三国之赤壁鏖战|服务提供商：示例游戏工作室|道具名称：直接获胜|资费说明：200点（折合人民币2元）|点击“确认”按钮发送短信确认购买。|-----------------|厌倦了这个烦人的关卡？那我们进入一下关继续战斗！只需2元就可以跳过这一关，继续游戏！购买一次该道具只能跳过一个关卡哟！(扣费需要发送短信，请确认发送)", "该计费点已购买！"};
	private static String[] confirmations = new String[]{"尊敬的客户，您即将购买:|游戏名称:纵横三国之赤壁鏖战|计费内容:正版验证|服务提供商:示例游戏工作室|---------------------|资费说明:200点(等同于2元)。如果您的点数账户余额不足，系统将自动从话费账户中补足相应金额。||点击“确认”按钮确认购买。|中国移动", "尊敬的客户，您即将购买:|游戏名称:纵横三国之赤壁鏖战|计费内容:技能无限|服务提供商:示例游戏工作室|---------------------|资费说明:300点(等同于3元)。如果您的点数账户余额不足，系统将自动从话费账户中补足相应金额。||点击“确认”按钮确认购买。|中国移动", "尊敬的客户，您即将购买:|游戏名称:纵横三国之赤壁鏖战|计费内容:快速复活|服务提供商:示例游戏工作室|---------------------|资费说明:200点(等同于2元)。如果您的点数账户余额不足，系统将自动从话费账户中补足相应金额。||点击“确认”按钮确认购买。|中国移动", "尊敬的客户，您即将购买:|游戏名称:纵横三国之赤壁鏖战|计费内容:直接获胜|服务提供商:示例游戏工作室|---------------------|资费说明:200点(等同于2元)。如果您的点数账户余额不足，系统将自动从话费账户中补足相应金额。||点击“确认”按钮确认购买。|中国移动"};
	private static String[] successMessages = new String[]{"尊敬的玩家，您已成功购买正版验证！请快乐的继续游戏吧！返回后自动存档并回到游戏。", "尊敬的玩家，您已成功开启技能无限模式！游戏中施放无双将永远不会再减少能量！返回后自动存档并回到游戏。", "尊敬的玩家，您已成功购买快速复活功能！返回游戏后人物将满状态原地复活。", "尊敬的玩家，您已成功购买直接获胜功能！返回游戏直接进入下一关"};
	private static final int MENU_HEIGHT = 50 + GameUtil.font.getHeight() + 4;
	private static final int MENU_WIDTH = Engine.dialogWidth - 40;
	/**
	 * Set by run() after a send so that paint() rebuilds the scroll text only once, not on every
	 * frame.
	 */
	private static boolean refreshText = true;
	private int boxX = Engine.dialogX;
	private int boxY = Engine.dialogY;
	private int boxWidth = Engine.dialogWidth;
	private int boxHeight = Engine.dialogHeight;
	private SpriteSheet sprites;
	private static boolean confirming;
	private int textX;
	private int textY;
	private int textWidth;
	private int textHeight;

	/**
	 * Loads saved counts and flags first, so the two resets below override whatever was stored for
	 * items 2 and 3.
	 */
	public SmsPurchaseScreen() {
		state = 0;
		item = -1;
		load();
		// revive and level skip are used up once bought
		purchased[2] = false;
		purchased[3] = false;
	}

	/**
	 * The length check matches the 32-character limit MIDP puts on record store names; any failure
	 * returns null instead of throwing.
	 */
	private static RecordStore openStore(String name) {
		if (name.length() > 32) {
			return null;
		} else {
			try {
				return RecordStore.openRecordStore(name, true);
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Same as openStore but passes false, so a store that was never saved is not created; load()
	 * then sees null and keeps its defaults.
	 */
	private static RecordStore openExistingStore(String name) {
		if (name.length() > 32) {
			return null;
		} else {
			try {
				return RecordStore.openRecordStore(name, false);
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Writes eight bytes: four sentCount bytes, then four purchased booleans, in the same order
	 * load() reads them.
	 */
	private static void save() {
		RecordStore store = openStore("CHIBI_SMS");

		try {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);

				int index;
				for (index = 0; index < sentCount.length; ++index) {
					out.writeByte(sentCount[index]);
				}

				for (index = 0; index < purchased.length; ++index) {
					out.writeBoolean(purchased[index]);
				}

				out.flush();
				byte[] data = bytes.toByteArray();
				// the first save creates three records; only record 1 is read back
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
					store.addRecord(data, 0, data.length);
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}

				out.close();
				bytes.close();
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Restores the counts and flags from record 1; a short or unreadable record leaves the arrays
	 * partly filled and only prints the error.
	 */
	private static void load() {
		RecordStore store = openExistingStore("CHIBI_SMS");
		if (store != null) {
			try {
				ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream in = new DataInputStream(bytes);

				int index;
				for (index = 0; index < sentCount.length; ++index) {
					sentCount[index] = in.readByte();
				}

				for (index = 0; index < purchased.length; ++index) {
					purchased[index] = in.readBoolean();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Loads the two frame images once and reuses them on later opens; opening while the two-item
	 * menu is active preselects item 1, or item 4 if item 1 is already bought.
	 */
	public final void open() {
		state = 0;
		if (sprites == null) {
			GameUtil.openPack("/talkImage.pak");
			sprites = new SpriteSheet();

			int index;
			for (index = 0; index < 2; ++index) {
				sprites.add(GameUtil.loadImage(index));
			}

			GameUtil.closePack();
		}

		confirming = false;
		if (choosing) {
			if (purchased[1]) {
				item = 4;
			} else {
				item = 1;
			}
		}

		// The text box is inset by half a corner width plus 2 on each side, so textWidth removes
		// that inset twice, and textHeight also leaves 30 pixels for the softkey labels.
		textX = boxX + sprites.width(0) / 2 + 2;
		textY = boxY + sprites.height(0) / 2 + 2;
		textWidth = boxWidth - (textX << 1);
		textHeight = boxHeight - 30 - (textY << 1);
		text = new ScrollText(0, textWidth, textHeight, -1, -16777216, 0, 0);
		text.setText(descriptions[item]);
		text.anchor = 20;
	}

	/**
	 * Without confirming, the code either shows an item description or runs the two-item menu.
	 * Once confirming is set, it steps through the send states below.
	 */
	public final void update() {
		text.update();
		if (!confirming) {
			if (!choosing) {
				if (Engine.isKeyPressed(65536)) {
					// Index 4 is the already-bought description and has no matching confirmation
					// entry, so the confirm key sends the player back to the menu instead.
					if (item != 4) {
						confirming = true;
						text.setText(confirmations[item]);
					} else {
						choosing = true;
					}

					return;
				}

				if (Engine.isKeyPressed(131072)) {
					switch (item) {
						case 0:
							Engine.switchScreen(2);
							return;
						case 1:
							choosing = true;
							return;
						case 2:
							Engine.switchScreen(2);
							return;
						case 3:
							choosing = true;
							return;
						case 4:
							choosing = true;
							return;
					}
				}
				return;
			}

			// choice between the two items shown in menuItems
			if (Engine.isKeyPressed(4100)) {
				if (--selection < 0) {
					selection = 0;
				}
			} else if (Engine.isKeyPressed(8448)) {
				if (++selection > 1) {
					selection = 1;
				}
			} else if (Engine.isKeyPressed(65536)) {
				choosing = false;
				// Selection 0 maps to item 1 (or 4 when item 1 is owned), and selection 1 maps to
				// item 3.
				if (selection == 0) {
					if (purchased[1]) {
						item = 4;
					} else {
						item = 1;
					}
				} else {
					item = 3;
				}

				text.setText(descriptions[item]);
			} else if (Engine.isKeyPressed(131072)) {
				Engine.changeMode(1);
			}

			return;
		}

		switch (state) {
			case 0:
				// For item 4 the confirm key is ignored, so only the back key below can leave.
				switch (item) {
					case 4:
						break;
					default:
						if (Engine.isKeyPressed(65536)) {
							state = 1;
							// The text is cleared before the thread starts, so the sending
							// animation is drawn on an empty box.
							text.clear();
							(new Thread(this)).start();
						}
						break;
				}

				if (Engine.isKeyPressed(131072)) {
					confirming = false;
					text.setText(descriptions[item]);
				}

				return;
			case 1:
				return;
			case 2:
				// With requiredCount 1, a single successful send makes sentCount 1 and this branch
				// runs; the back key then grants the item, switches mode and saves.
				if (sentCount[item] >= requiredCount[item]) {
					if (Engine.isKeyPressed(131072)) {
						state = 5;
						switch (item) {
							case 0:
								purchased[item] = true;
								Engine.changeMode(3);
								GameScreen.trialLocked = false;
								break;
							case 1:
								purchased[item] = true;
								Engine.changeMode(1);
								break;
							case 2:
								purchased[item] = true;
								Engine.changeMode(2);
								break;
							case 3:
								purchased[item] = true;
								Engine.changeMode(1);
						}

						save();
						// Clearing item ends the purchase; state 5 keeps update() from touching
						// the arrays with index -1.
						item = -1;
					}
				} else {
					// More messages are still needed: the confirm key saves the count and sends
					// the next one, and the back key leaves without granting the item.
					if (Engine.isKeyPressed(65536)) {
						save();
						(new Thread(this)).start();
					}

					if (Engine.isKeyPressed(131072)) {
						state = 5;
						save();
						switch (item) {
							case 0:
								Engine.switchScreen(2);
								break;
							case 1:
								Engine.changeMode(1);
								break;
							case 2:
								Engine.switchScreen(2);
								break;
							case 3:
								Engine.changeMode(1);
						}
					}
				}
				return;
			// A failed send can be retried with the confirm key; the message count is unchanged
			// because run() increments it only after send() returns.
			case 3:
				if (Engine.isKeyPressed(65536)) {
					(new Thread(this)).start();
				}

				if (Engine.isKeyPressed(131072)) {
					state = 5;
					switch (item) {
						case 0:
							Engine.switchScreen(2);
							break;
						case 1:
							Engine.changeMode(1);
							break;
						case 2:
							Engine.switchScreen(2);
							break;
						case 3:
							Engine.changeMode(1);
					}
				}
				return;
			// A refused send can only be left with the back key, and it goes to the same screen or
			// mode as the other exits for that item.
			case 4:
				if (Engine.isKeyPressed(131072)) {
					state = 5;
					switch (item) {
						case 0:
							Engine.switchScreen(2);
							return;
						case 1:
							Engine.changeMode(1);
							return;
						case 2:
							Engine.switchScreen(2);
							return;
						case 3:
							Engine.changeMode(1);
					}
				}
				return;
		}
	}

	/**
	 * Clears the screen, draws the dialog frame if the sprites are loaded, then draws the prompt
	 * for the current mode and state; anchors 36 and 40 put the softkey labels in the bottom-left
	 * and bottom-right corners.
	 */
	public final void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
		if (sprites != null) {
			try {
				int cornerWidth = sprites.width(0);
				int cornerHeight = sprites.height(0);
				int edge = sprites.height(1);
				// The frame height is rounded down to whole corner tiles; for example, boxHeight
				// 226 with 20-pixel corners gives 10 rows and a 200-pixel fill.
				int rows = (boxHeight - 26) / cornerHeight;
				GameUtil.fillRect(graphics, boxX + edge, boxY + edge, boxWidth - (edge << 1), cornerHeight * rows, -10007528);
				GameUtil.tileImage(graphics, sprites.images[1], boxX + cornerWidth, boxY + edge, boxWidth - (cornerWidth << 1), edge, 0);
				GameUtil.tileImage(graphics, sprites.images[1], boxX + cornerWidth, boxY + cornerHeight * rows, boxWidth - (cornerWidth << 1), edge, 1);
				GameUtil.tileImage(graphics, sprites.images[1], boxX + edge, boxY + cornerHeight, edge, cornerHeight * (rows - 1), 4);
				GameUtil.tileImage(graphics, sprites.images[1], boxX + boxWidth - (edge << 1), boxY + cornerHeight, edge, cornerHeight * (rows - 1), 7);
				sprites.drawAligned(graphics, 0, boxX, boxY, boxWidth, boxHeight, 0, 20);
				sprites.drawAligned(graphics, 0, boxX, boxY + cornerHeight * rows - (cornerHeight - (edge << 1)), boxWidth, boxHeight, 1, 20);
				sprites.drawAligned(graphics, 0, boxX + boxWidth - cornerWidth, boxY, boxWidth, boxHeight, 2, 20);
				sprites.drawAligned(graphics, 0, boxX + boxWidth - cornerWidth, boxY + cornerHeight * rows - (cornerHeight - (edge << 1)), boxWidth, boxHeight, 3, 20);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (choosing) {
			graphics.setFont(GameUtil.font);
			graphics.setColor(16777215);
			// The marker moves down 50 pixels per selection, so it lines up with the two menu
			// strings drawn 50 pixels apart.
			GameUtil.drawText(graphics, ">>", -65536, -16711681, (Engine.screenWidth >> 1) - MENU_WIDTH / 2 + 10 + 20, (Engine.screenHeight >> 1) - 50 + selection * 50, 0, 0, 495, 17);
			graphics.drawString(menuItems[0], Engine.screenWidth >> 1, (Engine.screenHeight >> 1) - 50, 17);
			graphics.drawString(menuItems[1], Engine.screenWidth >> 1, Engine.screenHeight >> 1, 17);
			graphics.setColor(16777215);
			graphics.drawString("确定", 5, Engine.screenHeight - 5, 36);
			graphics.drawString("返回", Engine.screenWidth - 5, Engine.screenHeight - 5, 40);
		} else if (!confirming) {
			drawText(graphics);
			graphics.setColor(16777215);
			// The left label appears only after the text has scrolled to its end.
			if (ScrollText.reachedEnd) {
				graphics.drawString("确定", 5, Engine.screenHeight - 5, 36);
			}

			graphics.drawString("返回", Engine.screenWidth - 5, Engine.screenHeight - 5, 40);
		} else {
			switch (state) {
				case 0:
					drawText(graphics);
					graphics.setColor(16777215);
					switch (item) {
						case 4:
							graphics.drawString("返回", Engine.screenWidth - 5, Engine.screenHeight - 5, 40);
							return;
						default:
							if (ScrollText.reachedEnd) {
								graphics.drawString("确定", 5, Engine.screenHeight - 5, 36);
							}

							graphics.drawString("返回", Engine.screenWidth - 5, Engine.screenHeight - 5, 40);
							return;
					}
				case 1:
					graphics.setColor(16777215);
					// Cycles through one, two and three dots as frameCounter advances.
					if (GameUtil.frameCounter % 3 == 0) {
						graphics.drawString("发送中.  ", Engine.screenWidth >> 1, Engine.screenHeight >> 1, 17);
					} else if (GameUtil.frameCounter % 3 == 1) {
						graphics.drawString("发送中.. ", Engine.screenWidth >> 1, Engine.screenHeight >> 1, 17);
					} else {
						graphics.drawString("发送中...", Engine.screenWidth >> 1, Engine.screenHeight >> 1, 17);
					}
					break;
				case 2:
					graphics.setColor(16777215);
					if (sentCount[item] >= requiredCount[item]) {
						if (refreshText) {
							if (text != null) {
								text.setText(successMessages[item]);
							}
							refreshText = false;
						}

						graphics.drawString("返回", Engine.screenWidth - 5, Engine.screenHeight - 5, 40);
					} else {
						if (refreshText) {
							// The next message number is capped at requiredCount: with 3 needed
							// and 2 sent, it shows 3, not 4.
							text.setText("共需发送" + requiredCount[item] + "条短信，已成功发送" + sentCount[item] + "条。将要发送第" + (sentCount[item] + 1 < requiredCount[item] ? sentCount[item] + 1 : requiredCount[item]) + "条," + "点击确定继续发送。");
							refreshText = false;
						}

						if (ScrollText.reachedEnd) {
							graphics.drawString("确定", 5, Engine.screenHeight - 5, 36);
						}

						graphics.drawString("返回", Engine.screenWidth - 5, Engine.screenHeight - 5, 40);
					}

					drawText(graphics);
					break;
				case 3:
					graphics.setColor(16777215);
					graphics.drawString("发送失败", Engine.screenWidth >> 1, Engine.screenHeight >> 1, 17);
					graphics.drawString("请稍候再试.", Engine.screenWidth >> 1, (Engine.screenHeight >> 1) + 30, 17);
					graphics.drawString("重试", 5, Engine.screenHeight - 5, 36);
					graphics.drawString("返回", Engine.screenWidth - 5, Engine.screenHeight - 5, 40);
					break;
				case 4:
					graphics.setColor(16777215);
					graphics.drawString("您已取消发送.", Engine.screenWidth >> 1, Engine.screenHeight >> 1, 17);
					graphics.drawString("返回", Engine.screenWidth - 5, Engine.screenHeight - 5, 40);
					break;
				case 5:
					graphics.setColor(16777215);
					graphics.drawString("请稍候...", Engine.screenWidth >> 1, Engine.screenHeight >> 1, 17);
			}
		}

	}

	/**
	 * Adds boxX and boxY again to the text offsets, which already include the box position.
	 */
	private void drawText(Graphics graphics) {
		if (text != null) {
			text.paintAligned(graphics, boxX + textX, boxY + textY, textWidth, textHeight, 3);
		}

	}

	public final void run() {
		MessageConnection connection = null;
		String payload = smsCodes[item];
		String address = (new StringBuffer("sms://")).append(smsNumbers[item]).toString();

		try {
			state = 1;
			connection = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) connection.newMessage("text");
			message.setAddress(address);
			message.setPayloadText(payload);
			connection.send(message);
			// refreshText is set before state becomes 2, so paint() rebuilds the text on the first
			// frame that sees the new state.
			refreshText = true;
			state = 2;
			// The count is saved right after each successful send, so a later crash does not lose
			// messages already paid for.
			++sentCount[item];
			save();
		} catch (SecurityException e) {
			state = 4;
		} catch (IOException e) {
			state = 3;
		} catch (Exception e) {
			state = 3;
		} finally {
			// The connection is closed on every path, including failures after it was opened.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}
}
