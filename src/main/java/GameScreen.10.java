import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
	static GameScreen instance;
	static int screenWidth;
	static int screenHeight;
	static int centerX;
	static int centerY;
	static int screenWidth2;
	static int screenHeight2;

	static Image[] images = new Image[111 + 56];
	static int gameMode;
	static final int noIndex = "".length() - 1;

	// Indices into occupancy; each slot holds one bit per board cell
	static final int boardBits = GameScreen.maskBase,
			firstRowIndex = boardBits + 1,
			firstColIndex = firstRowIndex + 1;
	static final int endRow = GameScreen.indexG + 1,
			endRowIndex = GameScreen.cellSpan + 1,
			fifthIndex = GameScreen.fourthIndex + 1, borderSpan = fifthIndex + 1,
			colStart = borderSpan + 1, colEnd = colStart + 1,
			boxStart = colEnd + 1, boxEnd = boxStart + 1,

			flagMoveUp = GameScreen.idxResult + 1, flagMoveDown = flagMoveUp + 1,
			flagMoving = flagMoveDown + 1, flagMoveLeft = flagMoving + 1,
			flagMoveRight = flagMoveLeft + 1;

	static final long[] occupancy = new long[GameScreen.bufferSize];
	static final int[] cellAge = new int[6 * 6];

	static final long[] activeMasks = new long[2 * 6 + 1];
	static final int[] bitIndex = new int[2 * 6 + 1];
	static final int[] pathSize = new int[2 * 6];

	static final int[] pathOffset = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	static final int[] bitPositionsA = new int[6 * 6], bitRanksA = new int[6 * 6],
			cellBuffer = new int[6 * 6], bitRanksB = new int[6 * 6];
	static int cursorIndex = -1;
	static int countdown = 2;
	static boolean animating = false;
	static int activePathCount, cursorRow3, colHighlight, altRow = -1, altColumn = -1,
			colOffset, moveDeltaX;
	static int arrowTimer = 0;
	static int spacing, boardX = 0, boardY = 0, boardSize = 6 * 26;
	static final int[][] pathPoints2 = new int[2 * 6][64];
	static int bounceStep, maxPathLength = 0;
	static final int[] edgeSource = new int[128],
			edgeTarget = new int[128],
			cellDrops = new int[6 * 6];
	static int hintSlot = -1, arrowSize, maxStep, arrowWidth, bounceHeight,
			bounceOffset, difficulty, halfMaxIndex;

	private static void drawCells(Graphics graphics, int originX, int originY) {
		graphics.setClip(originX, originY, boardSize, boardSize);
		int colVertShift, rowHorizShift, cellX, cellY;
		boolean moved = false;

		for (int index = 0; index < 36; ++index) {
			long bit = 1L << index;
			boolean boxFlags;
			if (((occupancy[boxEnd] & bit) != 0)) {
				boxFlags = true;
			} else {
				boxFlags = false;
			}
			if (findCellIndex(bit, occupancy) != -1
					|| ((testBits(bit, firstColIndex, occupancy)))) {
				int col = index % 6;
				int row = index / 6;
				rowHorizShift = colVertShift = 0;
				cellX = col * 26;
				cellY = originY + row * 26;
				int cellLeft = originX + cellX;
				if (animating || colHighlight == col || altColumn == col) {
					colVertShift = moveDeltaX;
					if (animating) {
						if (col % 2 == 0) {
							colVertShift = -colVertShift;
						}
					}
					if (colVertShift > 0) {
						if (--cellDrops[index] < -4) {
							cellDrops[index] = -4;
						}
						occupancy[flagMoveDown] |= bit;
						occupancy[flagMoving] |= bit;
						moved = true;

					} else if (colVertShift < 0) {
						if (++cellDrops[index] > 4) {
							cellDrops[index] = 4;
						}
						occupancy[flagMoveUp] |= bit;
						occupancy[flagMoving] |= bit;
						moved = true;

					}
					// cells scrolled past an edge reappear on the opposite side
					if (row == 5 && colVertShift < 0) {
						int wrapIndex = index - 5 * 6;
						if (index - 6 == cursorIndex) {
							drawCell(graphics, wrapIndex, cellLeft, cellY
									+ colVertShift + 26, -1, false);
							drawCell(graphics, wrapIndex + 1, cellLeft
									+ 26, cellY + colVertShift
									+ 26, -1, false);
						} else {
							drawCell(graphics, wrapIndex, cellLeft, cellY
									+ colVertShift + 26, -1, boxFlags);
						}
					} else if (row == 0 && colVertShift > 0) {
						int wrapIndex = index + 5 * 6;
						if (index == cursorIndex) {
							drawCell(graphics, wrapIndex, cellLeft, originY
											- 26 + colVertShift, -1,
									false);
							drawCell(graphics, wrapIndex + 1, cellLeft
											+ 26, originY
											- 26 + colVertShift, -1,
									false);
						} else {
							drawCell(graphics, wrapIndex, cellLeft, originY
											- 26 + colVertShift, -1,
									boxFlags);
						}
					}
				}
				int rowY;
				if (cursorRow3 == row || altRow == row) {
					rowHorizShift = colOffset;
					if (colOffset > 0) {
						if (--cellDrops[index] < -4) {
							cellDrops[index] = -4;
						}
						occupancy[flagMoveRight] |= bit;
						occupancy[flagMoving] |= bit;
						moved = true;

					} else if (colOffset < 0) {
						if (++cellDrops[index] > 4) {
							cellDrops[index] = 4;
						}
						occupancy[rowSpan] |= bit;
						occupancy[flagMoving] |= bit;
						moved = true;

					}
					if (col == 5 && colOffset < 0) {
						if (index - 1 == cursorIndex) {
							drawCell(graphics, index - 5, cellLeft + colOffset
									+ 26, cellY, -1, false);
							drawCell(graphics, index - 5 + 1 * 6, cellLeft
											+ colOffset + 26, cellY
											+ colVertShift + 26, -1,
									false);
						} else {
							drawCell(graphics, index - 5, cellLeft + colOffset
									+ 26, cellY, -1, boxFlags);
						}
					} else if (col == 0 && colOffset > 0) {
						if (index == cursorIndex) {
							drawCell(graphics, index + 6 - 1, originX
											+ colOffset - 26, cellY,
									-1, false);

							drawCell(graphics, index + 6 - 1 + 6, originX
											+ colOffset - 26, cellY
											+ 26, -1, false);
						} else {
							drawCell(graphics, index + 6 - 1, originX
											+ colOffset - 26, cellY,
									-1, boxFlags);
						}
					}
				}
				rowY = cellY + colVertShift;
				int baseX = cellLeft + rowHorizShift, drawX = baseX, drawY = rowY;
				updateCellOffset(index, moved);

				if ((occupancy[flagMoveDown] & bit) != 0
						|| (occupancy[flagMoveUp] & bit) != 0) {
					drawY += cellDrops[index];
				} else {
					drawX += cellDrops[index];
				}
				drawCellWithOffset(graphics, index, baseX, rowY, -1, boxFlags,
						drawX, drawY);

			}
		}
		graphics.setClip(0, 0, screenWidth2, screenHeight2);
	}

	// Swings a cell's wobble offset back and forth until it settles at 0
	private static void updateCellOffset(int idx, boolean force) {
		int speed;
		long mask = (1L << (idx));
		speed = 2;
		if ((occupancy[flagMoving] & mask) == 0) {
			speed = 1;

		}
		// if moving down
		if ((occupancy[flagMoveDown] & mask) != 0) {
			if (!force) {
				cellDrops[idx] = cellDrops[idx] + speed;
			}
			if (cellDrops[idx] >= 0) {
				if ((occupancy[flagMoving] & mask) == 0) {
					cellDrops[idx] = 0;
					occupancy[flagMoveDown] &= ~mask;
					return;
				}
			}
			if (cellDrops[idx] >= 2) {
				cellDrops[idx] = 2;
				occupancy[flagMoveUp] |= mask;
				occupancy[flagMoveDown] &= ~mask;
				occupancy[flagMoving] &= ~mask;
				return;
			}
		}
		// if moving up
		else if ((occupancy[flagMoveUp] & mask) != 0) {
			if (!force) {
				cellDrops[idx] = cellDrops[idx] - speed;
			}
			if (cellDrops[idx] <= 0) {
				if ((occupancy[flagMoving] & mask) == 0) {
					cellDrops[idx] = 0;
					occupancy[flagMoveUp] &= ~mask;
					return;
				}
			}
			if (cellDrops[idx] <= -2) {
				cellDrops[idx] = -2;
				occupancy[flagMoveDown] |= mask;
				occupancy[flagMoveUp] &= ~mask;
				occupancy[flagMoving] &= ~mask;
				return;
			}
		}
		// if moving right
		else if ((occupancy[flagMoveRight] & mask) != 0) {
			if (!force) {
				cellDrops[idx] = cellDrops[idx] + speed;
			}
			if (cellDrops[idx] >= 0) {
				if ((occupancy[flagMoving] & mask) == 0) {
					cellDrops[idx] = 0;
					occupancy[flagMoveRight] &= ~mask;
					return;
				}
			}
			if (cellDrops[idx] >= 2) {
				cellDrops[idx] = 2;
				occupancy[rowSpan] |= mask;
				occupancy[flagMoveRight] &= ~mask;
				occupancy[flagMoving] &= ~mask;
				return;
			}
		}
		// if moving left
		else if ((occupancy[rowSpan] & mask) != 0) {
			if (!force) {
				cellDrops[idx] = cellDrops[idx] - speed;
			}

			if (cellDrops[idx] <= 0) {
				if ((occupancy[flagMoving] & mask) == 0) {
					cellDrops[idx] = 0;
					occupancy[rowSpan] &= ~mask;
					return;
				}
			}
			if (cellDrops[idx] <= -2) {
				cellDrops[idx] = -2;
				occupancy[flagMoveRight] |= mask;
				occupancy[rowSpan] &= ~mask;
				occupancy[flagMoving] &= ~mask;
			}

		}
	}

	private static void drawHintRow(Graphics graphics) {
		int i = getImageWidth(40) * countdown;
		int px = (screenWidth2 - i) / 2;
		for (int x = 0; x < countdown; x++) {
			if (hintSlot != -1 && (hintSlot == -1 || x == countdown - 1)) {
				if (hintSlot != -1) {
					char h = ("\20\20\20\20\20\20\20\20").charAt(2 * (hintSlot) + 1);
					int y_ = h - getImageHeight(40);
					char hy = ("\0\0\0\20\0\40\0\60").charAt(2 * (hintSlot) + 1);
					char w = ("\20\20\20\20\20\20\20\20").charAt(2 * (hintSlot));

					graphics.setClip(px - (spacing - getImageWidth(40))
							/ 2, 181 - y_ / 2, w, h);

					drawSpriteAt(graphics, 6, px
							- (spacing - getImageWidth(40)) / 2,
							181 - y_ / 2 - hy, Graphics.TOP
									| Graphics.LEFT);
					hintSlot--;
				}
			} else {
				drawSpriteAt(graphics, 40, px, 181,
						Graphics.TOP | Graphics.LEFT);
			}
			px += getImageWidth(40);
		}
	}

	private static void drawTileCharacters(Graphics graphics, int mode) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		int cw = (getImageWidth(42)), ch = getImageHeight(42) / 8;
		int px = boardX, py = boardY;
		int y, x, j, create = 0;

		int start = 0;
		if (mode != -1) {
			start = mode;
			j = mode + 1;
		} else {
			j = 6 * 6;
		}
		while (start < j) {
			if (cellBuffer[start] > -1) {
				if (cellBuffer[start] < 0) {
					return;
				}
				if (bitRanksB[start] == -1) {
					return;
				}
				int uy = (cellBuffer[start]) * 4;
				char fir = (("\64\65\66\67\70\71\72\73\75").charAt(bitRanksB[start]));
				if (cellBuffer[start] > 6) {
					if (cellBuffer[start] == 7) {
						create = 1;
					} else {
						create = 2;
					}
				}
				x = px + (start % 6) * 26;
				y = py + (start / 6) * 26;

				graphics.setClip(0, 0, screenWidth, screenHeight);

				graphics.clipRect(x + 3 + create, y + uy + ch, cw - create * 2,
						ch);
				drawSpriteAt(graphics, fir, x + 3, y, Graphics.TOP
						| Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(x + 26 - 9 + create, y - 3 - ch
						+ uy, cw - create * 2, ch);
				drawSpriteAt(graphics, fir, x + 26 - 9, y - 3,
						Graphics.TOP | Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(x + 13 + create, y + uy, cw - create * 2, ch);
				drawSpriteAt(graphics, fir, x + 13, y, Graphics.TOP
						| Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(x + 14 + create, y + 17 + uy + ch, cw - create
						* 2, ch);
				drawSpriteAt(graphics, fir, x + 14, y + 17, Graphics.TOP
						| Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(x + 26 - 15 + create, y + 23 - ch
						+ uy, cw - create * 2, ch);
				drawSpriteAt(graphics, fir, x + 26 - 15, y + 23,
						Graphics.TOP | Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(x + 7 + create, y + 26 - 7 + uy,
						cw - create * 2, ch);
				drawSpriteAt(graphics, fir, x + 7, y + 26 - 7,
						Graphics.TOP | Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(x + create + 26 - 3, y
						+ 26 - 11 + uy + ch * 2, cw - create * 2, ch);
				drawSpriteAt(graphics, fir, x + 26 - 3, y
						+ 26 - 11, Graphics.TOP | Graphics.LEFT);

			}
			start = start + 1;
		}
		graphics.setClip(0, 0, screenWidth2, screenHeight2);
	}

	private static void drawHintChars(Graphics graphics) {
		int px, py, j;
		int x = 0;
		while (x < 36) {
			if (bitRanksA[x] > -1) {
				if ((bitRanksA[x]) == -1) {
					return;
				}
				if (bitPositionsA[x] == -1) {
					return;
				}
				j = x;

				graphics.setClip(0, 0, screenWidth, screenHeight);
				char fir = (("\113\113\113\113\113\113\113\113\113").charAt(bitPositionsA[j]));
				char bh = ("\0\0\0\36\0\74\0\132\0\170\0\226\0\264\0\322\0\360").charAt(2 * (bitRanksA[j]) + 1);
				char bw = ("\42\36\42\36\42\36\42\36\42\36\42\36\42\36\42\36\42\36").charAt(2 * (bitRanksA[j]));
				char ih = ("\42\36\42\36\42\36\42\36\42\36\42\36\42\36\42\36\42\36").charAt(2 * (bitRanksA[j]) + 1);
				px = boardX + (j % 6) * 26 - 4;
				py = boardY + (j / 6) * 26 - (ih - 26) / 2;
				graphics.clipRect(px, py, bw, ih);
				drawSpriteAt(graphics, fir, px, py - bh,
						Graphics.TOP | Graphics.LEFT);

			}
			x = x + 1;
		}
		graphics.setClip(0, 0, screenWidth2, screenHeight2);
	}

	private static void drawCell(Graphics graphics, int idx, int x, int y,
			int image, boolean canmvup) {
		drawCellWithOffset(graphics, idx, x, y, image, canmvup, x, y);
	}

	private static void drawCellWithOffset(Graphics graphics, int idx, int x,
			int y, int image, boolean canmvup, int ox, int oy) {
		graphics.setClip(boardX, boardY, boardSize, boardSize);
		int z = 0, h;

		final long bit = (1L << idx);
		if ((z = findCellIndex(bit, occupancy)) == -1) {
			return;
		}
		int tz;

		if (image >= 0 || !canmvup) {
			h = (26);
		} else {
			h = (2 * 26);
		}

		tz = 0;
		if (!canmvup) {
			tz = cellAge[idx];
			if (tz > halfMaxIndex) {
				tz = difficulty - tz;
			}
			tz = tz * h;
		}

		if (z >= 0) {
			m: {
				if (image < 0 && canmvup) {
					if (idx == cursorIndex) {
						graphics.clipRect(x, y, h, h);
						drawSpriteAt(graphics, ("\33\34\35\36\37\40\41\42\43").charAt(z), x, y,
								Graphics.TOP | Graphics.LEFT);
						drawCellSprite(graphics, ox, oy, z, bit, true);
					}
					break m;
				}
				if (image >= 0) {
					z = image;
				}
				graphics.clipRect(x, y, h, h);
				drawSpriteAt(graphics, ("\16\17\20\21\25\26\30\31\32").charAt(z), x, y - tz, Graphics.TOP
						| Graphics.LEFT);

				drawCellSprite(graphics, ox, oy, z, bit, false);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawCellSprite(Graphics graphics, int ox, int oy,
			int z, long bit, boolean selected) {

		if (!selected) {
			ox += 7;
			oy += 13;
		} else {
			ox += 21;
			oy += 37;
		}

		if ((Game.mode != 2 && (occupancy[endRowIndex] & bit) == 0 || Game.mode == 2
				&& (!Game.selecting))) {
			if ((occupancy[boardBits] & bit) != 0) {
				int iy = oy - bounceOffset;
				ox -= 2;

				graphics.clipRect(ox, iy, getImageWidth(103), bounceHeight);
				int step = bounceStep;
				if (step > 4) {
					step = 8 - step;
				}
				drawSpriteAt(graphics, 103, ox, iy - step * bounceHeight,
						Graphics.TOP | Graphics.LEFT);

				drawCellArrow(graphics, ox + 2, iy + 2, bit);
				return;
			}
			drawSpriteAt(graphics, 141, ox, oy, Graphics.TOP | Graphics.LEFT);
			drawCellArrow(graphics, ox, oy, bit);
			return;
		}

		drawSpriteAt(graphics, ("\47\53\54\55\56\57\60\61\63").charAt(z), ox, oy, Graphics.TOP
				| Graphics.LEFT);
	}

	private static void drawCellArrow(Graphics graphics, int ox, int oy,
			long bit) {
		int z;
		z = rowOf(bit);
		z = arrowSize * z;

		ox += 2;
		oy += 2;
		if ((occupancy[boxStart] & bit) == 0) {
			if ((occupancy[fifthIndex] & bit) != 0) { // WEST
				ox -= maxStep;
			} else if ((occupancy[borderSpan] & bit) != 0) { // EAST
				ox += maxStep;
			} else if ((occupancy[colStart] & bit) != 0) { // NORTH
				oy -= maxStep;
			} else if ((occupancy[colEnd] & bit) != 0) { // SOUTH
				oy += maxStep;
			}
		}

		graphics.clipRect(ox, oy, arrowWidth, arrowSize);

		drawSpriteAt(graphics, 152, ox, oy + (-z), Graphics.TOP
				| Graphics.LEFT);
	}

	private static void drawPreviewArrow(Graphics graphics, int px, int py,
			int wi, int _px_px) {
		int ix = graphics.getClipX();
		int iy = graphics.getClipY();
		int iw = graphics.getClipWidth();
		int ih = graphics.getClipHeight();
		if (_px_px > 0) {
			graphics.clipRect(Math.max(_px_px, px), py,
					getImageWidth(141), getImageHeight(141));
		} else {
			graphics.clipRect(px, py, getImageWidth(141),
					getImageHeight(141));
		}
		drawSpriteAt(graphics, 141, px, py, Graphics.TOP | Graphics.LEFT);
		px += 2;
		py += 2;
		wi = wi * arrowSize;
		graphics.clipRect(Math.max(_px_px, px), py, arrowWidth, arrowSize);
		drawSpriteAt(graphics, 152, px, py + (-wi), Graphics.TOP
				| Graphics.LEFT);
		graphics.setClip(ix, iy, iw, ih);
	}

	private static void drawPathMarkers(Graphics graphics) {
		int j, size, width, width2, mw2, k, d, left, right;

		int dx, dy, m2, end, p;
		d = getImageWidth(62);
		mw2 = d >> 1;
		j = 0;
		while (j < activePathCount) {
			if ((k = pathOffset[j]) != -1) {
				m2 = (pathSize[j] / 2 - 1) * 3;
				left = 0;
				right = 4;
				end = m2 + 5 - 1;
				if (k <= 5) {
					left = 5 - k;
				} else if (k > m2) {
					right = end - k;
				}
				size = right - left + 1;
				if (k > m2) {
					k = m2;
				}
				width = k;
				width2 = k % 3;
				while (width >= k - size) {
					p = width / 3 * 2;
					dx = dy = 0;

					if (end <= 0) {
						return;
					}
					if (pathPoints2[j][p + 2] == pathPoints2[j][p]) {
						if (pathPoints2[j][p + 1] > (pathPoints2[j])[p + 3]) {
							dy = -13;
						} else {
							dy = 13;
						}
					} else if (pathPoints2[j][p] > pathPoints2[j][p + 2]) {
						dx = -13;

					} else {
						dx = 13;
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.clipRect(pathPoints2[j][p] - mw2
							+ dx * width2, pathPoints2[j][p + 1] - mw2
							+ dy * width2, d, d);
					int frame = right--;
					drawSpriteAt(graphics,
							("?@A>BCDE?").charAt(bitIndex[j]),
							pathPoints2[j][p] - mw2 + dx
									* width2, pathPoints2[j][p + 1]
									- mw2 + dy * width2 - frame * d,
							Graphics.TOP | Graphics.LEFT);

					if (width2 == 0) {
						width2 = 3;
					}
					width--;
					width2--;
				}

			}

			j = j + 1;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// Collects the outline edges of each path's cells and chains them into pathPoints2
	private static void buildPaths() {
		int z, row, col, i, cell;

		for (z = 0; z < activePathCount; z++) {
			i = -1;
			arrowTimer |= 0x01 << z;
			pathOffset[z] = 0;
			for (cell = 0; cell < 36; cell++) {

				if ((activeMasks[z] & (1L << cell)) != 0) {
					col = cell % 6;
					row = cell / 6;

					if (row == 0 || (activeMasks[z] & (1L << (cell - 6))) == 0) {
						edgeSource[++i] = boardX + col * 26;
						edgeSource[++i] = boardY + row * 26;
						edgeTarget[i - 1] = boardX + col * 26 + 26;
						edgeTarget[i] = boardY + row * 26;
					}
					if (col == 0 || (activeMasks[z] & (1L << (cell - 1))) == 0) {
						edgeSource[++i] = boardX + col * 26;
						edgeSource[++i] = boardY + row * 26 + 26;
						edgeTarget[i - 1] = boardX + col * 26;
						edgeTarget[i] = boardY + row * 26;
					}
					if (row == 5 || (activeMasks[z] & (1L << (cell + 6))) == 0) {
						edgeSource[++i] = boardX + col * 26 + 26;
						edgeSource[++i] = boardY + row * 26 + 26;
						edgeTarget[i - 1] = boardX + col * 26;
						edgeTarget[i] = boardY + row * 26 + 26;
					}
					if (col == 5 || (activeMasks[z] & (1L << (cell + 1))) == 0) {
						edgeSource[++i] = boardX + col * 26 + 26;
						edgeSource[++i] = boardY + row * 26;
						edgeTarget[i - 1] = boardX + col * 26 + 26;
						edgeTarget[i] = boardY + row * 26 + 26;
					}

				}

			}
			int pos = 0;
			pathPoints2[z][pos++] = edgeSource[0];
			pathPoints2[z][pos++] = edgeSource[1];
			pathPoints2[z][pos++] = edgeTarget[0];
			pathPoints2[z][pos++] = edgeTarget[1];
			row = 2;
			while (row != i + 3) {

				col = 2;
				while (col < i) {

					if (pathPoints2[z][row] == edgeSource[col]
							&& pathPoints2[z][row + 1] == edgeSource[col + 1]) {
						pathPoints2[z][pos++] = edgeTarget[col];
						pathPoints2[z][pos++] = edgeTarget[col + 1];

					}
					col = col + 2;
				}
				row = row + 2;
			}
			if (row > maxPathLength) {
				maxPathLength = row;
			}
			pathSize[z] = row;
		}

	}

}
