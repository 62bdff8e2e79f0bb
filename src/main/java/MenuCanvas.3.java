import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuCanvas extends Canvas{
	
	
	public static int screenWidth, screenHeight, colorScheme;

	
	public static Image bgImage3;
	public static Image arrowImage ;
	public static Image slotSheet ;
	public static byte[] tempBuffer;
	private static int[] lineLengths;
	public static Font[] fonts;
	private static int[] charWidths;
	// 菜单 id 状态
	private static int screenId ; // 菜单id
	private static int labelOffset;
	private static int firstRow;
	private static int focusIndex;
	private static int shownLineCount;
	private static int overflowFlag;
	private static int drawFlags;
	private static int lastCommand;
	private static boolean canSelect; // 是否允许点击
	private static int entryCount; //条目数
	private static int itemTableOffset;
	private static int focusIndex2;
	private static int lineTableOffset;
	public static int dirtyCount, actionCount;
	private static byte scrollPos;
	private static byte[] workBuffer;
	private static byte[] spareBuffer;
	public static int subState;
	private static int spareValue;
	private static String[] labelNames;
	public static boolean inSubmenu;
	public static Image bgImage,helpBg ;
	private static int scrollIndex = 0;
	public static Image flagSheet;
	public static int cursorCol, cursorRow;


	/**
	 * Paints only while dirtyCount is positive and uses up one unit per call, so each request
	 * gives one repaint. The help page and the flag picker return early and skip the menu layout.
	 */
	private static void paintScreen(Graphics g) {
		int drawResult = 0;
		int var2;
		int var5;
		if (dirtyCount <= 0) {
		} else {
			--dirtyCount;
			var5 = scaleOffset(screenId, 2);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int totalLines;
			if (inSubmenu) {//帮助页
				if (helpBg == null) {
					bgImage3 = null;
					helpBg = loadImage("/png/bg_help.png");
				}
				g.drawImage(helpBg, 0, 0, Graphics.TOP | Graphics.LEFT);
				
				int lineHeight = 20;
				totalLines = helpLines.length;
				g.setColor(0x663300);
				g.setClip(0,35,176,140);
				for (int i = 0; i < totalLines; i++) {
					
					g.drawString(helpLines[i], screenWidth / 2, 35+(i * lineHeight)-scrollIndex*lineHeight, Graphics.TOP | Graphics.HCENTER);

				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xFFFF00);
				g.drawString("返回", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				return;
			}
			if (screenId == -1) {//国旗选择
				if (bgImage == null) {
					bgImage3 = null;
					bgImage = loadImage("/png/bg_c.png");
				}
				if (flagSheet == null) {
					flagSheet = loadImage("/png/flags.png");
				}

				 g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);  
				 
				 g.setColor(0xFFFFFF);
				 // There are six flags per row, so column 2, row 1 gives index 8.
				 g.drawString(countryNames[cursorCol  + cursorRow* 6], screenWidth / 2, 64, Graphics.TOP | Graphics.HCENTER);
				 g.setColor(0x0000FF);
				 // The highlight uses the grid's 26 by 17 pitch, offset 2 px up and left, so the
				 // 27x19 box frames a 23x15 flag.
				 g.fillRect(10+cursorCol*23+cursorCol*3, 84+ cursorRow*15+ cursorRow*2, 27, 19);


				
				 // The flags fill 32 cells, so the sixth row holds only two.
				 for (int i = 0; i < 32; i++) {
					 int x = 12 + (i % 6) * 26 ;
					 int y = 86 + (i / 6) * 17;
				
					 g.setClip(x, y, 23, 15);
					 // flagSheet is a vertical strip of 15 px frames. Shifting it up by i * 15
					 // inside the 23x15 clip shows frame i. For example, i = 7 is drawn at (38,
					 // 103).
					 g.drawImage(flagSheet, x, y - i * 15, Graphics.TOP | Graphics.LEFT);
				 }
				
				 g.setClip(0, 0, screenWidth, screenHeight);
				 g.setColor(0xFFFF00);
				 g.drawString("返回", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				 g.drawString("确定", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);				
				
	 
				return;
			}
			
			
			paintBackground(g, screenId);
			// After the 8 byte header, each item block is 18 bytes. Bytes 12 to 17 are the anchor,
			// font index and clip rectangle, and ints are read at +0, +4 and +8. The focused item
			// index is header byte 6.
			int offs = scaleOffset(tempBuffer[var5 + 2] & 255, 4);
			int itemCount = readValue(offs);    //Item数量
			//显示数据方块 
			offs += 8;
			byte var4 = tempBuffer[offs - 2];//focusItem
			int var9 = lineTableOffset;
			for (int i = 0; i < itemCount; ++i) {
				int align = tempBuffer[offs + 12] & 255;
				int fontIdx = tempBuffer[offs + 13] & 255;
				int clipX = tempBuffer[offs + 14] & 255;
				int clipY = tempBuffer[offs + 15] & 255;
				int clipW = tempBuffer[offs + 16] & 255;
				int clipH = tempBuffer[offs + 17] & 255;
				g.setClip(clipX, clipY, clipW, clipH);
				if (readValue(offs + 0) >= 0) {
					g.setColor(0);
					g.fillRoundRect(clipX, clipY, clipW, clipH, 5, 5);
					g.setColor(4386);
					g.fillRoundRect(clipX + 2, clipY + 2, clipW - 4, clipH - 4, 5, 5);
				}
				if (screenId == 8 || screenId == 4 || screenId == 7 || screenId == 27 || screenId == 28) {
					g.setColor(0);
					g.fillRoundRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 5, 5);
					g.setColor(4386);
					g.fillRoundRect(g.getClipX() + 2, g.getClipY() + 2, g.getClipWidth() - 4, g.getClipHeight() - 4, 5, 5);
				}
					colorScheme = 0;
			
				
				g.setColor(readValue(offs + 4));
				
				g.setFont(fonts[fontIdx]);

				int textX = clipX;
				// 0x11 is HCENTER|TOP and 0x18 is RIGHT|TOP in Graphics anchors. Anything else is
				// drawn 1 px in from the left edge.
				if (align == 0x11) {
					textX += clipW >> 1;
				} else if (align == 0x18) {
					textX += clipW;
				} else {
					++textX;
				}
				// 设置文字的起始纵向位置
				int var29 = clipY + 1;
				// Per-item line counts start at byte 6 of the screen record.
				int var17 = tempBuffer[var5 + 6 + i] & 255;// 文字行数

				if (i == var4) {
					textX -= labelOffset;
				}

				
				
				for (int line = 0; line < var17; ++line) {
			
					if(var29 + 6 >= (clipY + clipH)){
						overflowFlag = 1;
					}
					
					if (screenId == 24 && var29 + 6 >= (clipY + clipH) || i != var4 || line >= shownLineCount) {
						
					}
					
					var9 += 4;
				}
				if (i == focusIndex2) {						
					
					if (canSelect) {
						textX += 14;
					}
					var2 = screenWidth >> 1;					
					if (screenId == 3 || screenId == 12 || screenId == 13|| screenId == 14) {
						var29 += (charWidths[0] - 4) << 1;
						var2 -= charWidths[0]-4;
					}					
					if(screenId == 13 ||screenId == 12||screenId == 14||screenId == 0||screenId == 5 || screenId == 9 || screenId == 10||screenId == 25||screenId == 30){
						var29 += 10;
						var2 -= 15;
					}
					if(screenId == 23||screenId == 22){
						var2 -= screenWidth/4;
					}
					if(screenId == 6){
						var29 += charWidths[0];
						var2 -= charWidths[0] << 1;
					}					
					int var13 = firstRow;
					label1284:
					for (; var13 < firstRow + entryCount; var13 ++){

						// Each entry is 4 bytes: byte 0, then the data type, the cell width, and a
						// value passed to drawScreen. Rows past the end wrap back. With 3 entries,
						// row 4 reads entry 1.
						int var36 = itemTableOffset + (var13 << 2);
						// 越界时回绕到条目表的另一端
						if ( var13 < 0) {
							var36 += 4 * (entryCount + 1);
						}
						
						if ( var13 >= entryCount) {
							var36 -= 4 * entryCount;
						}
						
						int var30 = tempBuffer[var36 + 1] & 255;//datatype
						int var22 = tempBuffer[var36 + 0] & 255;                           
						int cellWidth = tempBuffer[var36 + 2] & 255;
																	
						if(firstRow == 0 && var13 == entryCount  &&var30 != 1&& screenId!= 18 ){
							overflowFlag = 0;
							drawFlags = 0;
						}						

						if (var30 == 4) {
							if (var29 + (charWidths[fontIdx] << 1) >= (clipY + clipH)) {
								break;
							}
						}
						if(var13 % entryCount == focusIndex){
							colorScheme = 1;
						}else{
							colorScheme = 0;
						}

						if(var13 == firstRow && entryCount >1 && screenId != 20 && screenId != 21){
							g.setClip(0,0,screenWidth,screenHeight);
						}
						
						if (screenId == 20 || screenId == 21 ){
							 if(var13 < entryCount){
							drawResult = drawScreen(g, screenId, tempBuffer[var36 + 3] & 255, var22, textX, var29, (var13 % entryCount == focusIndex));
							 }
						}else{
							drawResult = drawScreen(g, screenId, tempBuffer[var36 + 3] & 255, var22, var2, var29, (var13 % entryCount == focusIndex));
						}
					
						var17 = 100;
						switch (screenId) {
						case 9:
						case 10:
							var17 = var13 % entryCount > 0 ? 8 + var13 % entryCount : 0 +  var13 % entryCount;
							break;							
						case 25:
						case 26:
							switch(var22){
								case 80:
									var17 = 10;
									break;
									
								case 36:
									var17 = 2;
									break;
									
								case 39:
									var17 = 12;
									break;
									
								case 63: 
								case 96:
									var17 = 3;
									break;										
								case 81:
									var17 = 11;
									break;										
								case 44:
									var17 = 0;
									break;	
									
								case 54:
									var17 = 9;
									break;	

								default:
									break;
							}
							break;
						case 0://比赛设置

							var17 = 0 + var13 % entryCount;
							break;
						case 5:
						
							var17 = 4 + var13 % entryCount;
							break;
						case 6:
							
							switch (tempBuffer[var36 + 3] & 255){
							case 13:
								var17 = 14;
								break;
							case 14:
								var17 = 17;
								break;
							case 15:
								var17 = 13;
								break;
							case 16:
								var17 = 16;
							}
							
							break;
						case 30:
							var17 = 2;
							break;
							
						default:
							break;							
						}						
						
						// 文字颜色在数据块中的偏移
						if (var13 % entryCount == focusIndex && canSelect && drawResult == 0) {	
							g.setColor(9184276);
							var17 = 8;	
						} else if(screenId == 20 || screenId == 21 || drawResult != 0){
							var17 = 4;
						} else{
							var17 = 4;
						}

						//画背景条
						if (drawResult == 0 && var30 != 9 && var30 != 10) {
						
							// Here var17 is a byte offset into the item block. It is +8 for the
							// focused selectable entry and +4 otherwise.
							g.setColor(readValue(offs + var17));
							for(int bar = 0; bar < 4; ++bar) {
								int var32 = 48;
								int var16;
								if (bar > 0) {
									var32 = 36;
								}
								
								if (screenId == 25) {
									switch (bar) {
									case 0:
										var16 = 4;
										break;
									case 1:
										var16 = 2;
										break;
									case 2:
										var16 = 5;
										break;
									default:
										var16 = 100;
										break;
									}
								}else {
									var16 = bar;
								}
								// slotSheet holds 14 equal frames stacked vertically, and bars are
								// spaced one frame height plus 8 px. On screen 25 the bars show
								// frames 4, 2 and 5. Frame 100 lies outside the sheet, so the
								// fourth bar's clip shows nothing.
								int var18 = 84 + (8 + slotSheet.getHeight() / 14) * bar;                      
								int var34 = var18 - (slotSheet.getHeight() / 14) * var16;
								g.setClip(var32, var18, slotSheet.getWidth(), slotSheet.getHeight() / 14);
								g.drawImage(slotSheet, var32, var34, Graphics.TOP | Graphics.LEFT);				
							}
							g.setClip(0, 0, screenWidth, screenHeight);
							
							//焦点箭头
							int arrowX = focusIndex != 0 ? 10 : 20;
							int arrowY = 82 + (8 + slotSheet.getHeight() / 14) * focusIndex;
							g.drawImage(arrowImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
						} 
						
						if (drawResult == 0 && (var30 == 4 || var30 == 9)) {

							if (var30 == 4)
								var29 += charWidths[fontIdx];
							g.setColor(readValue(offs + var17));
							int lineOffset = computeLineOffset(cellWidth, lineLengths[var13 % entryCount]);
							int var14 = measureEntry(fonts[fontIdx], lineOffset);
							
							int textLeft;
							if (align == 17) {
								textLeft = screenWidth >> 1;
							} else {
								textLeft = var2 + 4;
							}
							var14 += 2;
							textLeft -= 2;
							
							int slot = var13 % entryCount;
							int var32 = 48;
							int var18 = 84 + (8 + slotSheet.getHeight() / 14) * slot;                      
							
							int var34a = 0;
							switch(slot){
							case 0:
								var34a = 6;
								break;
							case 1:
								var34a = 8;
								break;
							case 2:
								var34a = 11;
								break;

							}
							// The frame is the slot base (6, 8 or 11, otherwise 0) plus
							// lineLengths[slot]. For example, slot 1 with length 2 shows frame 10.
							int var34 = var18 - (slotSheet.getHeight() / 14) * (var34a + lineLengths[slot]);							
							
							if(slot != 0){
								var32 = 36;
							}
							
							g.setClip(var32, var18, slotSheet.getWidth(), slotSheet.getHeight() / 14);
							g.drawImage(slotSheet, var32, var34, Graphics.TOP | Graphics.LEFT);							
							g.setClip(0, 0, screenWidth, screenHeight);							
												
							int arrowX = focusIndex != 0 ? 10 : 20;
							int arrowY = 82 + (8 + slotSheet.getHeight() / 14) * focusIndex;
							g.drawImage(arrowImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setGrayScale(255);
							
							if(var13 % entryCount == focusIndex){
								
							}
						}
						 g.setClip(clipX, clipY, clipW, clipH);
	
							if(screenId == 20 || screenId == 21 ){	
								var29 += charWidths[fontIdx] + 1 -2;//行距
							}else{
								var29 += charWidths[fontIdx] + 1 -4;
							}
								
							// Stops filling the item once the next line would start within 6 px of
							// the clip bottom.
							if (var29 + 6 >= (clipY + clipH)) {
								++var13;
								var2 -= charWidths[fontIdx] - 4;
								break label1284;
							}					
							
						var2 -= charWidths[fontIdx] - 4;

						}
					if (entryCount > 1  && screenId != 20 && screenId != 21) {
					}
				}
				offs += 18;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			if (overflowFlag != 0 || screenId == 18) {
				if (screenId == 18 && subState == 5) {
					if (scrollPos <= 0) {
						drawFlags &= -5;
					} else {
						drawFlags |= 4;
					}

					// The limit is (16 >> actionCount >> 1) - 4, which is 4 for actionCount 0 and
					// 0 for 1. Bit 4 means earlier content exists and bit 8 means later content
					// exists. -5 and -9 clear those bits.
					if (scrollPos >= (16 >> actionCount >> 1) - 4) {
						drawFlags &= -9;
					} else {
						drawFlags |= 8;
					}
				}

				drawDirectionIcons(g, drawFlags);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			
			//显示底部文本
			g.setColor(255, 255, 255);
			g.setFont(fonts[0]);
			colorScheme = 2;

			for (int offsY = 0; offsY < 2; ++offsY) {
				// The two soft key labels are at record bytes 10 and 14. The first is anchored
				// RIGHT|BOTTOM (40) and the second LEFT|BOTTOM (36). Label 126 is hidden in
				// subState 5.
				int textIndex = tempBuffer[var5 + 10 + (offsY << 2)] & 255;
				int yOffs = 4;
				if ((textIndex != 126 || subState != 5) && textIndex >= 0 && textIndex < 255) {
					if (offsY == 0) {
						drawEntry(g, textIndex, screenWidth - 1, screenHeight - yOffs, 40);
					} else {
						drawEntry(g, textIndex, 1, screenHeight - yOffs, 36);
					}

					g.setColor(16777215);					
								
					if (screenId == 24) {
						g.drawString(GameCanvas.reset ? "中场休息" 	: "比赛结束", screenWidth >> 1, 100, Graphics.TOP | Graphics.HCENTER);
					}

					//比赛开始
					if (screenId == 8) {
						g.setClip(0, 0, screenWidth, screenHeight);	
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						// Screen 8 is never shown. Its first paint blanks the screen, saves, and
						// switches GameCanvas to state 10 from inside paint.
						saveState();
						GameCanvas.setState(10);
												
					}
				}
			}
		}
	}

	/**
	 * While more than five repaints are pending, the event is dropped and the pending count
	 * collapses to one. A negative data type is ignored. Type 8 redirects to the focused entry's
	 * record.
	 */
	private static void handleEvent(int key, int idx) {
		if (dirtyCount > 5) {
			dirtyCount = 1;
		} else {
			byte dataType = tempBuffer[idx + 1];
			if (dataType >= 0) {
				if (dataType == 8) {//search item
					idx = itemTableOffset + (focusIndex << 2);
					dataType = tempBuffer[idx + 1];
				}

				int var4 = tempBuffer[idx + 3] & 255;
				if (dataType == 3) {
					// Command 19 is refused while subState is 5.
					if (tempBuffer[idx + 2] == 19 && subState == 5) {
						return;
					}

					// The command is stored before handleKey and handleAction run, and loadScene
					// then reads it back.
					lastCommand = tempBuffer[idx + 2];
					handleKey(key, var4, 0, focusIndex);
					handleAction(key, 3);
					loadScene(lastCommand, key);
				} else {
					handleKey(key, var4, 0, 0);
					dirtyCount = 1;
				}
			}
		}
	}
}
