/*
 * Draws and drives the game's pop-up windows on a 176x208 screen: text menus, inventory and shop
 * lists with a detail panel, skill and training grids, a status screen, speech panels and timed or
 * confirm dialogs, plus kind 20 timed effects that reuse the same fields as counters. A window
 * enters GameCanvas.windows when startOpen runs and leaves it on an immediate close or once it has
 * slid off screen. update reads keys and advances a state machine (0 opening, 2 open, 1 closing, 3
 * gone), setting dirty on every change; paint draws only while dirty. Geometry must be set by the
 * constructor, setItems or a factory before showAt or startOpen, because the slide is computed
 * from width and height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuWindow {
	/**
	 * Selects layout in the constructor, content in paint, input in update and behaviour in close;
	 * 20 marks an effect run by updateEffect instead.
	 */
	private byte kind;

	/**
	 * For kind 9, remaining display time lowered by 50 per update, with -1 meaning no timeout; for
	 * kind 5, how many more repaints show the purchase message beside the cursor.
	 */
	public int countdown;

	private byte slot;

	/**
	 * Setting bit 1, 2, 4 or 8 removes the top, bottom, left or right border and its 4-pixel
	 * inset; for kind 20 the whole value instead selects the effect in updateEffect.
	 */
	private int flags;

	/**
	 * Set by anything that changes appearance; paint clears it and draws nothing while it is
	 * false.
	 */
	public boolean dirty = false;

	public int purpose = 0;

	private static final Font font = GameScreen.secondaryFont;

	private boolean hasRightSoftKey;

	private boolean hasLeftSoftKey;

	public String[] items;

	private String[] subTitles;

	/**
	 * Item records; a null slot is an empty cell, and byte 3 is drawn as a count when above 1.
	 */
	public byte[][] entries;

	private int width;

	private int height;

	private int targetX;

	private int targetY;

	/**
	 * Highlighted row or cell: an index into items for kind 0, into entries or the level arrays
	 * for the list and grid kinds.
	 */
	public int cursor;

	private int padding;

	private int lineHeight;

	/**
	 * Text width of a kind 6 panel, panel width minus the portrait widths; also where the right
	 * edge of the more-arrow lands.
	 */
	private int contentEnd;

	private int colSpan = 1;

	private int rowTop;

	/**
	 * Rows shown at once; the visible range is scrollTop up to scrollTop + visibleCount.
	 */
	private int visibleCount;

	/**
	 * Number of rows the list and grid kinds draw: (208 - 10) / 18 = 11 with the constructor's
	 * height.
	 */
	private int cols;

	public int itemCount;

	/**
	 * Used in the kind 1 and 4 layouts, and read by kind 5 paint as a message code 2, 3 or 4.
	 */
	public int sideMargin;

	/**
	 * Detail panel opened alongside a list and closed together with it.
	 */
	public MenuWindow subWindow;

	private int margin;

	private int bobOffset;

	public short scrollTop;

	public byte state = 3;

	private int scrollDelta;

	/**
	 * Reopened with startOpen when this window closes without a confirmed action.
	 */
	public MenuWindow parent;

	private long lastBobTime;

	public Actor sprite;

	/**
	 * Per-axis slide motion: the step is subtracted from the velocity each tick, and the velocity
	 * is added to the position.
	 */
	private int stepX, velX, stepY, velY;

	private int curY, curX;

	/**
	 * Counts 0 to 3 while a slideFrom 0 window draws its expanding rectangle.
	 */
	private int pulseTick;

	/**
	 * Opening direction: 0 expanding rectangle, 1 from the top, 2 from the bottom, 4 from the
	 * left, 8 from the right.
	 */
	private byte slideFrom = 8;

	/**
	 * For kinds 1 and 4 a vertical span derived from height, used to fit rows.
	 */
	private int contentWidth;

	/**
	 * Queues a flags 10 effect that moves the camera toward 8 + index * 16 on each axis, so 3 and
	 * 5 give (56, 88); the targets are set after startOpen because its default right-side slide
	 * overwrites targetX.
	 */
	public static void openGridMenu(int kind, int i) {
		MenuWindow menu = new MenuWindow((byte) 20, 10);
		menu.startOpen();

		menu.targetX = 8 + kind * 16;
		menu.targetY = 8 + i * 16;
	}

	/**
	 * Queues a flags 11 effect: action targetX is applied targetY times, then action curX curY
	 * times, one step every second update. width holds attackDistance, and height is the tick
	 * counter, so both are written after startOpen.
	 */
	public static void spawnFlyingSprite(Actor sprite, int targetX, int targetY, int curX, int curY, int attackDistance) {
		MenuWindow menu = new MenuWindow((byte) 20, 11);
		menu.startOpen();

		menu.sprite = sprite;
		menu.targetX = targetX;
		menu.targetY = targetY;
		menu.curX = curX;
		menu.curY = curY;
		menu.width = attackDistance;
		menu.height = 0;
	}

	/**
	 * Sizes a text list: widest string plus padding, pointer margin, and 4 pixels for each
	 * bordered side, capped at the 176-pixel screen.
	 */
	public void setItems(String[] items) {
		this.items = items;
		itemCount = items.length;
		visibleCount = itemCount;
		width = 0;
		height = 0;
		padding = 4;
		lineHeight = font.getHeight() + padding;

		int maxTextWidth = 0;
		for (int index = 0; index < items.length; index++) {
			int stringWidth = font.stringWidth(items[index]);
			if (stringWidth > maxTextWidth) {
				maxTextWidth = stringWidth;
			}
		}

		// For a 60-pixel widest string, margin 8 and both side borders: 60 + 20 + 8, then + 12,
		// then + 4 gives 104.
		width = maxTextWidth + padding * 5 + margin;
		if ((flags & 8) == 0) {
			width += 4 + margin;
		}
		if ((flags & 4) == 0) {
			width += 4;
		}
		if (width > 176) {
			width = 176;
		}

		// When the list does not fit the 208-pixel screen, height is capped and layoutRows refits
		// the rows and their spacing, so the remaining rows are reached by scrolling.
		height = lineHeight * items.length + padding + 8;
		if (height > 208) {
			height = 208;
			layoutRows(this, font.getHeight(), height - 8, padding);
		}
	}

	/**
	 * Fits as many rowHeight rows as possible into available pixels with at least gap between
	 * them, then spreads the leftover space over visibleCount + 1 gaps. For rowHeight 12,
	 * available 200 and gap 4: 196 / 16 = 12 rows, padding (200 - 144) / 13 = 4, lineHeight 16.
	 */
	private static void layoutRows(MenuWindow menu, int rowHeight, int available, int gap) {
		menu.visibleCount = (available - gap) / (rowHeight + gap);
		menu.padding = (available - menu.visibleCount * rowHeight) / (menu.visibleCount + 1);
		menu.lineHeight = rowHeight + menu.padding;
	}

	/**
	 * List kinds with a detail panel also slide that panel out and drop the shared magic and skill
	 * sprites. Kinds 4 and 9, or an immediate close, leave the window list at once. Otherwise
	 * state 1 restarts motion from the rest position at zero velocity, and update accelerates the
	 * window back the way it came.
	 */
	public void close(boolean immediate) throws Exception {
		if (kind == 2 || kind == 5 || kind == 7 || kind == 8 || kind == 10) {
			subWindow.close(false);
			GameCanvas.magicSprite = null;
			GameCanvas.skillSprite = null;
		}

		if (kind == 4 || kind == 9 || immediate) {
			state = 3;
			GameCanvas.windows.removeElement(this);
			return;
		}

		state = 1;
		curY = targetY;
		curX = targetX;
		velY = velX = 0;
	}

	/**
	 * side is both the border flags and the slide direction, so 4 slides in from the left without
	 * a left border, and 8 from the right. slot 0 or less picks characterSprites[-slot]; a positive slot
	 * picks npcSprite frame slot - 1.
	 */
	public static MenuWindow createTextPanel(String text, byte slot, byte side) {
		MenuWindow menu = new MenuWindow((byte) 6, side);
		menu.slot = slot;
		if (slot <= 0) {
			// Text is wrapped narrower than the panel by the player portrait plus either the
			// speaker portrait or the npc frame and 4 pixels.
			menu.contentEnd = menu.width - GameCanvas.characterSprites[0].getFrameWidth() - GameCanvas.characterSprites[-slot].getFrameWidth();
		} else {
			menu.contentEnd = menu.width - GameCanvas.characterSprites[0].getFrameWidth() - 4 - GameCanvas.npcSprite.getFrameWidth();
		}

		menu.items = GameCanvas.wrapText(text, menu.contentEnd, font);
		// Opens at 0,0; startOpen then puts kind 6 on the bottom edge, and side picks the
		// horizontal slide.
		menu.showAt(side, 0, 0, null, 0);
		return menu;
	}

	/**
	 * Draws the border at the current slide position, kind-specific content only once fully open,
	 * then the soft-key icons.
	 */
	public void paint(Graphics g) {
		if (state == 3) {
			return;
		}

		if (!dirty) {
			return;
		}

		dirty = false;

		// /////////////////////////////////////////////////////////////////////
		// 变量初始化
		int tempA = 0, tempB = 0, contentY = 0, contentX = 0;

		// /////////////////////////////////////////////////////////////////////
		// 特殊情况：展开和收缩效果
		if (slideFrom == 0 && (state == 0 || state == 1)) {
			g.setColor(0xffffff);
			// The rectangle grows in thirds around the final frame: width 120 at pulseTick 1 draws
			// 40 pixels wide, offset 40 from the left.
			tempA = width * pulseTick / 3;
			tempB = height * pulseTick / 3;
			g.drawRect(targetX + (width - tempA) / 2, targetY + (height - tempB) / 2, tempA, tempB);
			return;
		}
		// /////////////////////////////////////////////////////////////////////
		// 默认处理
		drawBorder(g, this.curX, this.curY, width, height, flags);

		tempA = width;
		tempB = height;
		contentY = curY;
		contentX = curX;
		// The content origin is inset 4 pixels from each drawn border. contentY and contentX must stay
		// unchanged through the switch, because the translate is undone with them below. tempA and
		// tempB start as the content size, which case 9 still relies on.
		if ((flags & 1) == 0) {
			tempB -= 4;
			contentY += 4;
		}
		if ((flags & 2) == 0) {
			tempB -= 4;
		}

		if ((flags & 4) == 0) {
			tempA -= 4;
			contentX += 4;
		}
		if ((flags & 8) == 0) {
			tempA -= 4;
		}

		// drawBorder left the clip narrowed to the window; this widens it again to the whole
		// screen before content is drawn.
		g.setClip(0, 0, 176, 208);

		g.translate(contentX, contentY);
		g.setFont(font);
		if (state == 2) {

			// /////////////////////////////////////////////////////////////////
			// 默认处理
			switch (kind) {
			// Status screen: a portrait column left of a divider at x 48, with player attribute 17
			// under the second label and scrolled status lines to the right, plus bobbing arrows
			// when lines lie above or below.
			case 4: {
				int textY, textX = 6;
				textY = 20;
				g.setColor(0);
				g.drawString(" " + "黄飞鸿", textX, textY, Graphics.TOP | Graphics.LEFT);

				textY += 16;
				GameCanvas.characterSprites[0].render(g, textX + 6, textY);

				textY += 19 + 16;
				g.drawString("等级", textX + 6, textY, Graphics.TOP | Graphics.LEFT);
				textY += 20;
				g.drawString("" + GameCanvas.player.attributes[17], textX + 26, textY, Graphics.TOP | Graphics.LEFT);

				g.setColor(0x663300);
				g.drawLine(48, 16, 48, 108);
				g.setColor(0);
				textY = 15;
				// Both bounds are needed, because visibleCount can exceed the lines left near the
				// end.
				for (int j = scrollTop; j < scrollTop + visibleCount && j < items.length; j++) {
					GameCanvas.drawText(g, items[j], 60, textY, 4);
					textY += font.getHeight() + padding;
				}

				if (scrollTop != 0) {
					GameCanvas.arrowSprite.setFrame(0);
					GameCanvas.arrowSprite.render(g, 80, 2 - bobOffset);
				}
				if (scrollTop + visibleCount < items.length) {
					GameCanvas.arrowSprite.setFrame(1);
					GameCanvas.arrowSprite.render(g, 80, 195 + bobOffset);
				}
			}
				break;
			case 6: {
				g.setFont(font);
				tempA = padding;
				tempB = 4;
				// flags 4 (no left border, slid in from the left) puts the portrait on the left
				// and starts text after it; otherwise text starts 8 pixels in and the portrait
				// goes to the right edge.
				if (flags == 4) {
					tempB += GameCanvas.characterSprites[0].getFrameWidth();
				} else {
					tempB += 4;
				}

				g.setColor(0);
				for (int index = scrollTop; index < scrollTop + visibleCount && index < items.length; index++) {
					g.drawString(items[index], tempB, tempA, Graphics.TOP | Graphics.LEFT);
					tempA += lineHeight;
				}

				Actor icon;
				if (slot <= 0) {
					GameCanvas.characterSprites[-slot].setFrame(0);
					icon = GameCanvas.characterSprites[-slot];
				} else {
					GameCanvas.npcSprite.setFrame(slot - 1);
					icon = GameCanvas.npcSprite;
				}

				if (flags == 4) {
					icon.render(g, 0, -9);
				} else if (flags == 8) {
					icon.render(g, width - 4 - icon.getFrameWidth(), -9);
				}

				// The down arrow bobs at the lower right of the text column on every page,
				// including the last, where a key press closes the panel.
				GameCanvas.arrowSprite.setFrame(1);
				GameCanvas.arrowSprite.render(g, tempB + contentEnd - GameCanvas.arrowSprite.getFrameWidth(), height - 4 - GameCanvas.arrowSprite.getFrameHeight() + bobOffset);
			}
				break;
			case 1: {
				tempA = 2;
				tempB = 2;
				if (entries != null) {
					byte entry[] = entries[cursor];
					if (entry != null && items != null) {
						GameCanvas.itemSprite.setFrame(GameCanvas.itemCategory(entry));
						GameCanvas.itemSprite.render(g, tempA, tempB);
						tempB += 18;
						GameCanvas.drawText(g, GameCanvas.itemName(entry), tempA, tempB, 4);
						for (int j = 1; j < items.length; j++) {
							tempB += 18;
							GameCanvas.drawText(g, items[j], tempA, tempB, 3);
						}
					}
				} else {
					for (int j = 0; j < items.length; j++) {
						tempB += 18;
						GameCanvas.drawText(g, items[j], tempA, tempB, 3);
					}
				}
			}
				break;
			case 8:
			case 2: {
				tempA = padding;
				tempB = rowTop;
				// Starts at scrollTop; the inner loop draws colSpan cells per row and the outer
				// loop draws cols rows, both stopping at the end of entries. With rowTop 2, rows
				// are 18 pixels apart.
				for (int n = scrollTop, m = 0; m < cols && n < entries.length; m++) {
					for (int ox = 0; ox < colSpan && n < entries.length; ox++, n++) {
						if (entries[n] != null) {
							GameCanvas.drawText(g, GameCanvas.itemName(entries[n]), tempA, tempB, 4);
							if (entries[n][3] > 1) {
								GameCanvas.drawText(g, String.valueOf(entries[n][3]), tempA + 42, tempB, 0);
							}
						}
						// The pointer sits left of the cell by its own offset and sways with
						// bobOffset.
						if (n == cursor) {
							GameCanvas.pointerImage.paint(g, tempA - GameCanvas.pointerImage.frameX_offset + bobOffset, tempB);
						}
					}
					tempA = padding;
					tempB += rowTop + 16;
				}
				if (scrollTop > 0) {
					GameCanvas.arrowSprite.setFrame(0);
					GameCanvas.arrowSprite.render(g, 30, 2 - bobOffset);
				}
				if (scrollTop + visibleCount < entries.length) {
					GameCanvas.arrowSprite.setFrame(1);
					GameCanvas.arrowSprite.render(g, 30, 195 + bobOffset);
				}
				break;
			}
			// Skill grid drawn from index 0 with no scrolling; a level of 0 gets a pale
			// translucent overlay the size of an item frame, and rows are 26 pixels apart with
			// rowTop 2.
			case 10: {
				tempA = padding;
				tempB = rowTop + 8;
				for (int n = 0, m = 0; m < cols && n < GameCanvas.skillLevels.length; m++) {
					for (int ox = 0; ox < colSpan && n < GameCanvas.skillLevels.length; ox++, n++) {
						GameCanvas.skillSprite.setFrame(n);
						GameCanvas.skillSprite.render(g, tempA, tempB);
						if (GameCanvas.skillLevels[n] == 0) {
							GameScreen.paintOverlay(g, tempA, tempB, GameCanvas.itemSprite.getFrameWidth(), GameCanvas.itemSprite.getFrameHeight(), 0xB0EEEEEE);
						}
						GameCanvas.drawText(g, "" + GameCanvas.skillLevels[n], tempA + 10, tempB, 0);
						if (n == cursor) {
							GameCanvas.pointerImage.paint(g, tempA - GameCanvas.pointerImage.frameX_offset + bobOffset, tempB);
						}
						tempA += padding + 16;
					}
					tempB += rowTop + 24;
					tempA = padding;
				}
				break;
			}
			// Same grid as kind 10, over trainingLevels and magicSprite.
			case 7: {
				tempA = padding;
				tempB = rowTop + 8;
				for (int n = 0, m = 0; m < cols && n < GameCanvas.trainingLevels.length; m++) {
					for (int ox = 0; ox < colSpan && n < GameCanvas.trainingLevels.length; ox++, n++) {
						GameCanvas.magicSprite.setFrame(n);
						GameCanvas.magicSprite.render(g, tempA, tempB);
						if (GameCanvas.trainingLevels[n] == 0) {
							GameScreen.paintOverlay(g, tempA, tempB, GameCanvas.itemSprite.getFrameWidth(), GameCanvas.itemSprite.getFrameHeight(), 0xB0EEEEEE);
						}
						GameCanvas.drawText(g, "" + GameCanvas.trainingLevels[n], tempA + 10, tempB, 0);
						if (n == cursor) {
							GameCanvas.pointerImage.paint(g, tempA - GameCanvas.pointerImage.frameX_offset + bobOffset, tempB);
						}
						tempA += padding + 16;
					}
					tempB += rowTop + 24;
					tempA = padding;
				}
				break;
			}
			// Shop list under a title chosen by shopType; unlike kinds 2 and 8 it always starts
			// from index 0.
			case 5: {
				tempA = padding;
				tempB = rowTop;
				g.setColor(0);

				if (GameCanvas.shopType == 1) {
					g.drawString("药店", tempA, tempB, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString("武器店", tempA, tempB, Graphics.TOP | Graphics.LEFT);
				}

				tempB += 16;
				for (int i = 0, n = 0; n < cols && i < entries.length; n++, i++) {
					if (entries[i] != null) {
						GameCanvas.drawText(g, GameCanvas.itemName(entries[i]), tempA, tempB, 4);
						if (entries[i][3] > 1) {
							GameCanvas.drawText(g, String.valueOf(entries[i][3]), tempA + 42, tempB, 0);
						}
					}
					if (i == cursor) {
						GameCanvas.pointerImage.paint(g, tempA - GameCanvas.pointerImage.frameX_offset + bobOffset, tempB);
						// While countdown is positive, a message chosen by sideMargin shows beside
						// the selected row, and each repaint uses up one unit, so it lasts that
						// many repaints.
						if (countdown > 0) {
							g.setColor(0xFF0000);
							if (sideMargin == 2) {
								g.drawString("已购", tempA + 42 + bobOffset, tempB, Graphics.TOP | Graphics.LEFT);
							} else if (sideMargin == 3) {
								g.drawString("已满", tempA + 42 + bobOffset, tempB, Graphics.TOP | Graphics.LEFT);
							} else if (sideMargin == 4) {
								g.drawString("没钱", tempA + 42 + bobOffset, tempB, Graphics.TOP | Graphics.LEFT);
							}
							countdown--;
						} else {
							countdown = 0;
						}
					}
					tempA = padding;
					tempB += rowTop + 16;
				}
				break;
			}
			// Content is clipped to the inner width; optional title lines are centred above a
			// divider at lineTop, and the body scrolls below it.
			case 9: {
				g.setClip(0, 0, tempA, height - 8);

				int lineTop = 0;
				int textY = padding;
				if (subTitles != null) {
					g.setColor(0);

					for (int i = 0; i < subTitles.length; i++) {
						g.drawString(subTitles[i], tempA / 2, textY, Graphics.HCENTER | Graphics.TOP);
						textY += lineHeight;
					}

					g.setColor(0x9E8E75);
					g.drawLine(0, textY, tempA - 1, textY);
					lineTop = textY;
					textY += padding;
				}

				g.setColor(0);
				int index = scrollTop;
				int loopEnd = scrollTop + visibleCount;
				// After a scroll down with lineHeight 16, scrollTop has advanced and scrollDelta
				// is 16, so drawing starts one row earlier at the old position and slides up as
				// update lowers scrollDelta. Scrolling up gives -16 and one extra row at the
				// bottom.
				if (scrollDelta > 0) {
					index--;
					textY -= lineHeight;
				} else if (scrollDelta < 0) {
					loopEnd++;
				}
				textY += scrollDelta;

				// This clip starts at the divider so sliding rows disappear under it rather than
				// over the title; tempB is still the inner height from before the switch.
				g.setClip(0, lineTop, tempA, tempB - lineTop);
				for (int n = index; n < loopEnd; n++) {
					g.drawString(items[n], tempA / 2, textY, Graphics.HCENTER | Graphics.TOP);
					textY += lineHeight;
				}

				// Widens the clip to the whole window, offset by the 4-pixel inset, so the arrows
				// can sit on the border.
				g.setClip(-4, -4, width, height);
				// 如果上面有内容
				if (scrollTop > 0) {
					GameCanvas.arrowSprite.setFrame(0);
					int arrowX = (tempA - GameCanvas.arrowSprite.getFrameWidth()) / 2;
					GameCanvas.arrowSprite.render(g, arrowX, lineTop + bobOffset - GameCanvas.arrowSprite.getFrameHeight());
				}
				if (scrollTop + visibleCount < items.length) {
					GameCanvas.arrowSprite.setFrame(1);
					int arrowX = (tempA - GameCanvas.arrowSprite.getFrameWidth()) / 2;
					int arrowY = height - 8;
					GameCanvas.arrowSprite.render(g, arrowX, arrowY - bobOffset);
				}
				break;
			}
			// Text is indented by the pointer margin plus three paddings, leaving room for the
			// pointer on row cursor minus scrollTop.
			case 0: {
				if (state == 2) {
					g.setColor(0);
					int textX = margin + padding * 3;
					int textY = padding;
					for (int i = scrollTop; i < scrollTop + visibleCount; i++) {
						g.drawString(items[i], textX, textY, Graphics.TOP | Graphics.LEFT);
						textY += lineHeight;
					}

					GameCanvas.pointerImage.paint(g, bobOffset + padding, (cursor - scrollTop) * lineHeight + padding);
					g.setClip(-4, -4, width, height);
					// 如果上面有内容
					if (scrollTop > 0) {
						GameCanvas.arrowSprite.setFrame(0);
						int arrowX = (tempA - GameCanvas.arrowSprite.getFrameWidth()) / 2;
						GameCanvas.arrowSprite.render(g, arrowX, 2 + bobOffset - GameCanvas.arrowSprite.getFrameHeight());
					}
					if (scrollTop + visibleCount < items.length) {
						GameCanvas.arrowSprite.setFrame(1);
						int arrowX = (tempA - GameCanvas.arrowSprite.getFrameWidth()) / 2;
						GameCanvas.arrowSprite.render(g, arrowX, 195 - bobOffset);
					}
				}
			}
				break;
			default:
				break;
			}
		}

		g.translate(-contentX, -contentY);

		g.setClip(0, 0, 176, 208);

		// /////////////////////////////////////////////////////////////////////
		// 左右选择
		if (state == 2) {
			if (hasLeftSoftKey) {
				GameCanvas.buttonsSprite.setFrame(0);
				GameCanvas.buttonsSprite.render(g, 0, 208 - GameCanvas.buttonsSprite.getFrameHeight());
			}

			if (hasRightSoftKey) {
				GameCanvas.buttonsSprite.setFrame(1);
				GameCanvas.buttonsSprite.render(g, 176 - GameCanvas.buttonsSprite.getFrameWidth(), 208 - GameCanvas.buttonsSprite.getFrameHeight());
			}
		}
	}

	/**
	 * Fills the background, inset 4 pixels on each bordered side, tiles the edges with frames 4 to
	 * 7, and puts corner frames 0 to 3 on top. The clip is intersected with the window so tiles
	 * that run past it are cut off.
	 */
	private void drawBorder(Graphics g, int curX, int curY, int width, int height, int flags) {
		Actor border = GameCanvas.menuSprite;

		int tileHeight = border.getFrameHeight();
		int tileWidth = border.getFrameWidth();

		g.clipRect(curX, curY, width, height);
		g.setColor(0xCEEFFF);

		// 中间
		int fillX = curX;
		int fillY = curY;
		int fillWidth = width;
		int fillHeight = height;
		int edgeWidth = width;
		int edgeHeight = height;
		if ((flags & 4) == 0) {
			edgeWidth -= tileWidth;
			fillWidth -= 4;
			fillX += 4;
		}
		if ((flags & 8) == 0) {
			edgeWidth -= tileWidth;
			fillWidth -= 4;
		}
		if ((flags & 1) == 0) {
			edgeHeight -= tileHeight;
			fillHeight -= 4;
			fillY += 4;
		}
		if ((flags & 2) == 0) {
			edgeHeight -= tileHeight;
			fillHeight -= 4;
		}
		g.fillRect(fillX, fillY, fillWidth, fillHeight);

		// Tile counts are rounded up and the loops run one extra time, with the clip hiding the
		// overhang: an edge of 40 with 16-pixel tiles gives 3 columns and 4 tiles drawn.
		int columns = edgeWidth / tileWidth;
		int rows = edgeHeight / tileHeight;
		if (edgeWidth % tileWidth > 0) {
			columns++;
		}
		if (edgeHeight % tileHeight > 0) {
			rows++;
		}

		// 横向渲染效果
		int left = curX;
		int bottom = curY + height - tileHeight;
		for (int i = 0; i <= columns; i++) {
			if ((flags & 0x01) == 0) {
				border.setFrame(4);
				border.render(g, left, curY);
			}
			if ((flags & 0x02) == 0) {
				border.setFrame(5);
				border.render(g, left, bottom);
			}
			left += tileWidth;
		}

		// 纵向渲染效果
		int right = curX + width - tileWidth;
		int top = curY;
		for (int i = 0; i <= rows; i++) {
			if ((flags & 0x04) == 0) {
				border.setFrame(6);
				border.render(g, curX, top);
			}
			if ((flags & 0x08) == 0) {
				border.setFrame(7);
				border.render(g, right, top);
			}
			top += tileHeight;
		}

		// 四个角
		if ((flags & 0x01) == 0) {
			if ((flags & 0x04) == 0) {
				border.setFrame(0);
				border.render(g, curX, curY);
			}
			if ((flags & 0x08) == 0) {
				border.setFrame(1);
				// Corners are placed 16 pixels in from the right and bottom edges.
				border.render(g, curX + width - 16, curY);
			}
		}
		int bottomY = curY + height - 16;
		if ((flags & 0x02) == 0) {
			if ((flags & 0x04) == 0) {
				border.setFrame(2);
				border.render(g, curX, bottomY);
			}
			if ((flags & 0x08) == 0) {
				border.setFrame(3);
				border.render(g, curX + width - 16, bottomY);
			}
		}
	}

	/**
	 * Starts the opening animation. Kind-specific placement comes first, then the start point
	 * moves off screen on the slideFrom side. The step is 2/9 of the distance, with a starting
	 * velocity of three steps. Parents are reopened through here too.
	 */
	private void startOpen() {
		switch (kind) {
		case 6:
		case 4:
			targetY = 208 - height;
			break;

		case 2:
		case 5:
		case 8:
			// Opens the detail panel at the same time, sliding it in to the right screen edge.
			subWindow.showAt((byte) 8, 0, 0, null, 0);
			break;
		case 9:
			targetX = (176 - width) / 2;
			targetY = (208 - height) / 2;
			break;

		case 7:
		case 10:
			// Training and skill panels show text only, so entries is dropped and the panel grows
			// by 12 pixels each way.
			subWindow.entries = null;
			subWindow.height += 12;
			subWindow.width += 12;
			subWindow.showAt((byte) 8, 0, 0, null, 0);
			break;
		}

		// cur starts at the target, so slideFrom 0, which has no case, stays in place and only
		// pulses; side slides also pin targetX to the screen edge.
		curX = targetX;
		curY = targetY;
		state = 0;

		switch (slideFrom) {
		case 1:
			curY = -height;
			break;
		case 2:
			curY = 208;
			break;
		case 4:
			curX = -width;
			targetX = 0;
			break;
		case 8:
			curX = 176;
			targetX = 176 - width;
		}

		// A 72-wide window from the right: cur 176, target 104, step -72*2/9 = -16, velocity -48.
		// Over the next ticks velocity goes -32, -16, 0 and x goes 144, 128, 128; at zero velocity
		// update snaps x to 104.
		stepX = (targetX - curX) * 2 / 9;
		stepY = (targetY - curY) * 2 / 9;
		velX = stepX * 3;
		velY = stepY * 3;
		pulseTick = 0;

		// The check keeps a reopened window from being listed twice.
		if (!GameCanvas.windows.contains(this)) {
			GameCanvas.windows.addElement(this);
		}
	}

	/**
	 * Sets the rest position, top-left or, when isCentered is 16, centred on the point (width 100
	 * at 88 gives 38). It then records the parent and starts sliding from direction kind, which is
	 * used as a slideFrom code.
	 */
	public void showAt(byte kind, int posX, int posY, MenuWindow parent, int isCentered) {
		if (isCentered == 16) {
			targetX = posX - width / 2;
			targetY = posY - height / 2;
		} else {
			targetX = posX;
			targetY = posY;
		}

		this.parent = parent;
		this.slideFrom = kind;
		startOpen();
	}

	/**
	 * Queues a flags 12 effect: targetX holds intensity and targetY a budget of 3 ticks per unit
	 * of duration.
	 */
	public static void spawnShakeEffect(Actor sprite, int intensity, int duration) {
		MenuWindow menu = new MenuWindow((byte) 20, 12);
		menu.startOpen();

		menu.sprite = sprite;
		menu.targetX = intensity;
		menu.targetY = 3 * duration;
	}

	/**
	 * Also loads the description of the selected entry into items, so the panel has text before
	 * the first cursor move.
	 */
	private void setEntries(byte[][] entries) {
		this.entries = entries;
		byte item[] = this.entries[cursor];
		if (item != null) {
			items = GameCanvas.itemDescription(item);
		}
	}

	/**
	 * Sets size, scrolling and soft keys per kind; the window stays in state 3 and hidden until
	 * opened. margin reserves the pointer's left offset.
	 */
	public MenuWindow(byte kind, int flags) {
		this.kind = kind;
		this.flags = flags;
		margin = GameCanvas.pointerImage.frameX_offset;
		if (kind == 0) {
			hasLeftSoftKey = true;
			hasRightSoftKey = true;
		} else if (kind == 1) {
			height = 208;
			sideMargin = 56;
			width = 104;
			// 208 - 56 - 12 - arrow height is split into rows at least 2 pixels apart.
			contentWidth = height - sideMargin - 8 - 4 - GameCanvas.arrowSprite.getFrameHeight();
			visibleCount = (contentWidth - 2) / (font.getHeight() + 2);
			padding = (contentWidth - visibleCount * font.getHeight()) / (visibleCount + 1);
		} else if (kind == 2) {
			hasLeftSoftKey = true;
			hasRightSoftKey = true;
			entries = GameCanvas.inventory;
			itemCount = GameCanvas.countItems(entries);
			width = 72;
			height = 208;
			// cols = 198 / 18 = 11; since (11 + 8) * 16 + 8 = 312 exceeds 204, rowTop becomes (200
			// - 176) / 12 = 2.
			cols = (height - 8 - 2) / 18;
			visibleCount = cols;
			colSpan = 1;
			padding = (width - 4 - 16 * colSpan) / (colSpan + 1);
			padding = 8;
			if ((cols + padding) * 16 + padding > height - 4) {
				rowTop = (height - 8 - 16 * cols) / (cols + 1);
			} else {
				rowTop = padding;
			}
			// Detail panel of kind 1 with no right border, opened and closed together with this
			// list.
			MenuWindow detail = new MenuWindow((byte) 1, 8);
			detail.setEntries(entries);
			subWindow = detail;
		} else if (kind == 4) {
			int lineSpacing = 4;

			height = 208;
			hasLeftSoftKey = true;
			hasRightSoftKey = true;
			sideMargin = 5;
			cursor = GameCanvas.player.typeId;
			width = 176;
			contentWidth = height - sideMargin - 8 - 4 - GameCanvas.arrowSprite.getFrameHeight();
			visibleCount = (contentWidth - 2) / (font.getHeight() + lineSpacing * 2 + 2);
			padding = (contentWidth - visibleCount * font.getHeight()) / (visibleCount + 1);
			items = GameCanvas.statusLines(GameCanvas.player);
		} else if (kind == 5) {
			hasLeftSoftKey = true;
			hasRightSoftKey = true;
			if (GameCanvas.shopType == 1) {
				entries = GameCanvas.startItems;
			} else {
				entries = GameCanvas.shopItems;
			}
			itemCount = GameCanvas.countItems(entries);
			width = 72;
			height = 208;
			cols = (height - 8 - 2) / 18;
			colSpan = 1;
			padding = (width - 4 - 16 * colSpan) / (colSpan + 1);
			padding = 8;
			if ((cols + padding) * 16 + padding > height - 4) {
				rowTop = (height - 8 - 16 * cols) / (cols + 1);
			} else {
				rowTop = padding;
			}
			MenuWindow detail = new MenuWindow((byte) 1, 8);
			detail.setEntries(entries);
			detail.slot = 2;
			subWindow = detail;
		} else if (kind == 6) {
			// As tall as the portrait plus 8; rows with a 1-pixel minimum gap fit into height less
			// the borders, and only flags 2 (no bottom border) keeps the extra 4.
			height = GameCanvas.characterSprites[0].getFrameHeight() + 8;
			width = 176;
			int available = height - 4;
			if (flags != 2) {
				available -= 4;
			}
			layoutRows(this, font.getHeight(), available, 1);
		} else if (kind == 7) {
			hasLeftSoftKey = true;
			hasRightSoftKey = true;
			itemCount = GameCanvas.trainingLevels.length;
			width = 60;
			height = 208;
			cols = (height - 8 - 2) / 18;
			colSpan = 1;
			padding = 18;
			// With padding 18, (11 + 18) * 16 + 18 = 482 exceeds 204, so rowTop is again 2 and
			// grid rows are 26 pixels apart.
			if ((cols + padding) * 16 + padding > height - 4) {
				rowTop = (height - 8 - 16 * cols) / (cols + 1);
			} else {
				rowTop = padding;
			}
			MenuWindow detail = new MenuWindow((byte) 1, 8);
			detail.items = new String[] { GameCanvas.manualNames[0], "等级 " + GameCanvas.trainingLevels[0], GameCanvas.trainingNames[0], GameCanvas.trainingDescriptions[0] };
			subWindow = detail;
		} else if (kind == 8) {
			hasLeftSoftKey = true;
			hasRightSoftKey = true;
			entries = GameCanvas.inventory;
			itemCount = GameCanvas.countItems(entries);
			width = 72;
			height = 208;
			cols = (height - 8 - 2) / 18;
			colSpan = 1;
			visibleCount = cols;
			padding = (width - 4 - 16 * colSpan) / (colSpan + 1);
			padding = 8;
			if ((cols + padding) * 16 + padding > height - 4) {
				rowTop = (height - 8 - 16 * cols) / (cols + 1);
			} else {
				rowTop = padding;
			}
			MenuWindow detail = new MenuWindow((byte) 1, 8);
			detail.setEntries(entries);
			subWindow = detail;
		} else if (kind == 10) {
			hasLeftSoftKey = true;
			hasRightSoftKey = true;
			itemCount = GameCanvas.skillLevels.length;
			width = 60;
			height = 208;
			colSpan = 1;
			cols = (height - 8 - 2) / 18;
			padding = 18;
			if ((cols + padding) * 16 + padding > height - 4) {
				rowTop = (height - 8 - 16 * cols) / (cols + 1);
			} else {
				rowTop = padding;
			}
			MenuWindow detail = new MenuWindow((byte) 1, 8);
			detail.items = new String[] { GameCanvas.skillNames[0], "等级 " + GameCanvas.skillLevels[0], GameCanvas.skillDescriptions[this.cursor] };
			subWindow = detail;
		}
		// Starts dirty so the first paint after opening draws.
		dirty = true;
	}

	/**
	 * Builds a kind 9 dialog sized to its text; duration -1 gives soft keys and no timeout, and
	 * any other value counts down by 50 per update.
	 */
	public static MenuWindow createDialog(String title, String content, int duration) {
		MenuWindow menu = new MenuWindow((byte) 9, 0);
		menu.padding = 4;
		menu.countdown = duration;
		if (duration == -1) {
			menu.hasLeftSoftKey = true;
			menu.hasRightSoftKey = true;
		}
		// Wraps at the wider of title and content, capped at 152 so the 24 pixels of padding and
		// borders still fit: a 200-pixel string gives a 176-pixel window.
		int maxWidth = 176 - menu.padding * 4 - 8;
		int maxLineWidth = font.stringWidth(content);
		int textWidth = 0;

		if (title != null) {
			int titleWidth = font.stringWidth(title);
			if (titleWidth > maxLineWidth) {
				maxLineWidth = titleWidth;
			}
		}

		if (maxLineWidth > textWidth) {
			textWidth = maxLineWidth;
		}

		if (textWidth > maxWidth) {
			textWidth = maxWidth;
		}

		if (title != null) {
			menu.subTitles = GameCanvas.wrapText(title, textWidth, font);
		}
		menu.items = GameCanvas.wrapText(content, textWidth, font);
		menu.visibleCount = menu.items.length;
		menu.lineHeight = font.getHeight() + menu.padding;

		int availH = menu.visibleCount * menu.lineHeight + menu.padding;

		if (title != null) {
			availH += menu.subTitles.length * menu.lineHeight + menu.padding;
		}

		menu.width = textWidth + menu.padding * 4 + 8;
		menu.height = availH + 8;
		// When too tall, rows are refitted into 200 pixels, less one padding with a title; title
		// rows count toward that result, so they are subtracted to leave only body rows in
		// visibleCount.
		if (menu.height > 208) {
			int availH2 = 200;
			if (title != null) {
				availH2 -= menu.padding;
			}
			layoutRows(menu, font.getHeight(), availH2, 4);
			menu.height = 8 + menu.lineHeight * menu.visibleCount + menu.padding;
			if (title != null) {
				menu.height += menu.padding;
				menu.visibleCount -= menu.subTitles.length;
			}
		}
		// slideFrom 0 makes the dialog pulse open, and startOpen centres it, overriding the 0,0
		// passed here.
		menu.showAt((byte) 0, 0, 0, null, 0);
		return menu;
	}

	/**
	 * Runs one tick of the effect selected by flags, requesting a redraw each time; each effect
	 * removes itself from the window list when done.
	 */
	public void updateEffect() {
		GameCanvas.needsRedraw = true;
		switch (flags) {
		case 10:
			// Asks the camera to move every tick and ends once moveCamera reports arrival.
			if (GameCanvas.moveCamera(targetX, targetY)) {
				GameCanvas.windows.removeElement(this);
			}
			break;
		case 11:
			// height counts ticks, so steps happen every other update; action 9 only uses up a
			// step, and attribute 21 is reset before each applied action.
			if ((height++) % 2 == 0) {
				if (targetY > 0) {
					if (targetX != 9) {
						sprite.attributes[21] = 0;
						sprite.applyAction(targetX);
					}
					targetY--;
				} else {
					if (curY > 0) {
						if (curX != 9) {
							sprite.attributes[21] = 0;
							sprite.applyAction(curX);
						}
						curY--;
					} else {
						GameCanvas.windows.removeElement(this);
					}
				}
				// width holds attackDistance; a value of 1 keeps the camera on the sprite, offset
				// 8 on each axis.
				if (width == 1) {
					GameCanvas.moveCamera(sprite.attributes[7] + 8, sprite.attributes[8] + 8);
					GameCanvas.updateEffects();
				}
			}
			break;
		case 12:
			// Only every third tick changes the sprite: targetY 6 fires at 3 and 0, so duration 2
			// fires twice and the effect ends on the seventh update.
			if (targetY > 0) {
				targetY--;
				if (targetY % 3 != 0) {
					return;
				}
				sprite.attributes[10] += targetX;
				// Folds the offset back: 6 plus intensity 3 is 9, which becomes 10 - 9 = 1, and -3
				// becomes 2 - (-3) = 5; attribute 9 then copies it.
				if (sprite.attributes[10] >= 8) {
					sprite.attributes[10] = (short) (byte) (10 - sprite.attributes[10]);
				}
				if (sprite.attributes[10] <= -2) {
					sprite.attributes[10] = (short) (byte) (2 - sprite.attributes[10]);
				}
				sprite.attributes[9] = sprite.attributes[10];
			} else {
				GameCanvas.windows.removeElement(this);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Effects go to updateEffect and closed windows do nothing. Otherwise the left soft key or key
	 * 16 is latched as confirmed and cleared, so one press confirms once. Then cursor, scroll and
	 * dialog input runs, the bob timer advances, confirm or cancel closes the window, and the
	 * slide for states 0 and 1 steps.
	 */
	public void update() throws Exception {
		if (kind == 20) {
			updateEffect();
			return;
		}

		if (state == 3) {
			return;
		}

		int confirmed = 0;
		if (hasLeftSoftKey && (GameCanvas.isKeyDown(1024) || GameCanvas.isKeyDown(16))) {
			confirmed = 1;
			GameCanvas.clearKeyState(1024);
			GameCanvas.clearKeyState(16);
		}

		if (state == 2) {
			// Kind 8 moves its cursor only when the inventory holds items.
			if (kind == 0 || kind == 2 || kind == 5 || kind == 7 || (kind == 8 && itemCount > 0) || kind == 10) {
				if (GameCanvas.isKeyDown(2)) {
					cursor += colSpan;
					if (cursor >= itemCount) {
						// Wrapping past the end returns to the top and resets scrolling; otherwise
						// the view scrolls one row when the cursor leaves the bottom.
						cursor -= itemCount;
						scrollTop = 0;
					}
					if (cursor - scrollTop >= visibleCount) {
						scrollTop++;
					}
					dirty = true;
					GameCanvas.clearKeyState(2);
				} else if (GameCanvas.isKeyDown(1)) {
					cursor -= colSpan;
					if (cursor < 0) {
						cursor += itemCount;
						// Wrapping above the first entry selects the last and makes it the bottom
						// visible row: 15 items with 11 visible give cursor 14, scrollTop 4.
						scrollTop = (short) (itemCount - visibleCount);
						if (scrollTop < 0) {
							scrollTop = 0;
						}
					}
					if (cursor < scrollTop) {
						scrollTop--;
					}
					dirty = true;
					GameCanvas.clearKeyState(1);
				} else if (GameCanvas.isKeyDown(4)) {
					// Left and right move the cursor only in kind 7, wrapping at both ends; other
					// kinds just consume the key.
					if (kind == 7) {
						cursor--;
						if (cursor < 0) {
							cursor = itemCount - 1;
						}
						dirty = true;
					}
					GameCanvas.clearKeyState(4);
				} else if (GameCanvas.isKeyDown(8)) {
					if (kind == 7) {
						cursor++;
						if (cursor >= itemCount) {
							cursor = 0;
						}
						dirty = true;
					}

					GameCanvas.clearKeyState(8);
				}

				// A confirm goes to handleMenuInput and returns, so the close block below is
				// skipped and the window stays open. Kinds 7 and 10 ignore level-0 entries, kind 5
				// does nothing here, and kinds 2, 7 and 10 pass an empty label.
				if (confirmed != 0) {
					int result = 0;
					if (kind == 2 || kind == 5 || kind == 7 || kind == 8 || kind == 10) {
						if (kind == 7 && GameCanvas.trainingLevels[cursor] <= 0) {
							return;
						}
						if (kind == 10 && GameCanvas.skillLevels[cursor] <= 0) {
							return;
						}

						if (kind == 5) {
							return;
						}

						if (kind == 8 && itemCount > 0) {
							return;
						}

						GameCanvas.handleMenuInput(cursor, "", this);
						return;
					}

					GameCanvas.handleMenuInput(cursor, items[cursor], this);
					return;
				} else if (kind != 2 && kind != 5 && kind != 8 || !dirty) {
					if (kind == 7) {
						subWindow.items = new String[] { GameCanvas.manualNames[cursor], "等级 " + GameCanvas.trainingLevels[cursor], GameCanvas.trainingNames[cursor], GameCanvas.trainingDescriptions[cursor] };

						subWindow.scrollTop = 0;
					} else if (kind == 10) {
						subWindow.items = new String[] { GameCanvas.skillNames[cursor], "等级 " + GameCanvas.skillLevels[cursor], GameCanvas.skillDescriptions[cursor] };
						subWindow.scrollTop = 0;
					}
				} else {
					// Kinds 2, 5 and 8 refresh the detail panel while dirty, which includes the
					// tick of a cursor move, and also clear the shop message; an empty slot keeps
					// the previous description.
					this.countdown = 0;
					byte[] item = entries[cursor];
					if (item != null) {
						subWindow.items = GameCanvas.itemDescription(item);
						subWindow.cursor = cursor;
						subWindow.dirty = true;
						subWindow.scrollTop = 0;
					}
				}
			}

			if (kind == 6) {
				// Any of the three keys pages forward by a screenful and closes after the last
				// page; the right soft key closes at once. keyState is zeroed so one press turns
				// one page.
				if (state == 2 && (GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(2048) || GameCanvas.isKeyDown(1024))) {
					if (GameCanvas.isKeyDown(2048)) {
						close(false);
					}
					if (scrollTop + visibleCount >= items.length) {
						close(false);
					} else {
						scrollTop += visibleCount;
					}
					GameCanvas.keyState = 0;
					dirty = true;
				}
			} else if (kind == 9) {
				// A timed dialog closes at once and reopens its parent when countdown reaches 0: a
				// duration of 1000 closes on the 20th update.
				if (countdown != -1) {
					if (countdown > 0) {
						countdown -= 50;
					}
					if (countdown <= 0) {
						close(true);
						if (parent != null) {
							parent.startOpen();
						}
					}
				}
				// scrollDelta eases toward 0 by 2 pixels per update, and new scroll input is taken
				// only at 0, so a 16-pixel line slides over 8 updates. These keys are not cleared
				// here.
				if (scrollDelta > 0) {
					scrollDelta -= 2;
					if (scrollDelta < 0) {
						scrollDelta = 0;
					}
					dirty = true;
				} else if (scrollDelta < 0) {
					scrollDelta += 2;
					if (scrollDelta > 0) {
						scrollDelta = 0;
					}
					dirty = true;
				}

				if (scrollDelta == 0) {
					if (GameCanvas.isKeyDown(1) && scrollTop > 0) {
						scrollDelta = -lineHeight;
						scrollTop--;
						dirty = true;
					}
					if (GameCanvas.isKeyDown(2) && scrollTop + visibleCount < items.length) {
						scrollDelta = lineHeight;
						scrollTop++;
						dirty = true;
					}
				}

			} else {
				if (kind == 7) {
					// Key 256 spends a point from playerStats[7] to raise the selected level by 1,
					// only when the previous level is above 0 (or it is the first) and the level
					// is 1 to 9. Levels therefore stop at 10, and level 0 is not raised here.
					if (GameCanvas.isKeyDown(256)) {
						if (GameCanvas.playerStats[7] > 0) {
							if ((cursor == 0 || GameCanvas.trainingLevels[cursor - 1] > 0) && (GameCanvas.trainingLevels[cursor] < 10 && GameCanvas.trainingLevels[cursor] > 0)) {
								GameCanvas.trainingLevels[cursor]++;
								GameCanvas.playerStats[7]--;
								dirty = true;
							}
						}
						GameCanvas.clearKeyState(256);
					}
				}

				else if (kind != 10) {
					// Text panels and the status screen scroll one line per press, within the
					// number of lines.
					if (kind == 1 || kind == 4) {
						if (GameCanvas.isKeyDown(1)) {
							if (scrollTop > 0) {
								scrollTop--;
								dirty = true;
							}
							GameCanvas.clearKeyState(1);
						}
						if (GameCanvas.isKeyDown(2)) {
							if (scrollTop + visibleCount < items.length) {
								scrollTop++;
								dirty = true;
							}
							GameCanvas.clearKeyState(2);
						}
					}
				}
			}
		}

		// bobOffset alternates between 0 and 2 every 150 units of gameTime and forces a redraw,
		// which makes pointers and arrows sway.
		if (GameCanvas.gameTime - lastBobTime >= 150L) {
			bobOffset = 2 - bobOffset;
			lastBobTime = GameCanvas.gameTime;
			dirty = true;
		}

		if (state == 2) {
			if (confirmed == 1 || (hasRightSoftKey && GameCanvas.isKeyDown(2048))) {

				// The right soft key cancels: purpose 0 keeps the kind 9 actions from running, and
				// the parent is reopened. purpose 3, 4 or 10 marks the close as confirmed, so the
				// parent stays closed.
				if (hasRightSoftKey && GameCanvas.isKeyDown(2048)) {
					purpose = 0;
				}

				if (kind == 9) {
					if (3 == purpose) {
						GameCanvas.resetSaves();
						confirmed = 1;
					}

					if (4 == purpose) {
						GameCanvas.unloadGame();
						confirmed = 1;
					}

					if (10 == purpose) {
						GameCanvas.scriptSignal = true;
						confirmed = 1;
					}
				}

				GameCanvas.clearKeyState(2048);

				close(true);
				if (confirmed != 1) {
					if (parent != null) {
						parent.startOpen();
					}
				}
				return;
			}
		}

		// State 0 slides or pulses in and becomes 2; state 1 slides out and becomes 3 once off
		// screen.
		switch (state) {
		case 0:
			GameCanvas.needsRedraw = true;
			if (slideFrom == 0) {
				pulseTick++;
				// Pulse opening takes three updates, pulseTick 1 to 3.
				if (pulseTick >= 3) {
					state = 2;
				}
			} else {
				velX -= stepX;
				velY -= stepY;
				curX += velX;
				curY += velY;

				// The slide ends when velocity along its axis reaches 0, and position snaps to the
				// target to absorb the rounding of the integer steps.
				if (slideFrom == 4 && velX == 0 || slideFrom == 8 && velX == 0 || slideFrom == 1 && velY == 0 || slideFrom == 2 && velY == 0) {
					curX = targetX;
					curY = targetY;
					state = 2;
				}
			}
			dirty = true;
			break;
		case 1:
			velX -= stepX;
			velY -= stepY;
			curX += velX;
			curY += velY;
			GameCanvas.needsRedraw = true;

			// 完全移出屏幕后移除
			if (curX <= -width || curX >= 176 || curY <= -height || curY >= 208) {
				state = 3;
				GameCanvas.windows.removeElement(this);
				break;
			}

			dirty = true;
			break;
		default:
			break;
		}
	}

}
