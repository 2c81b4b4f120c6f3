/*
 * Runs a menu as a state machine keyed by screenState. setScreen changes state: it clears key
 * state, sets the soft keys and the per-screen cursor or scroll values, then asks for a repaint.
 * handleKeys routes input by state, and paint draws the current state's panel over a black
 * background. update adds to the shared tick, which drives the splash timeout and the arrow
 * wobble, and it keeps the menu music going. enter queues the menu sequences once, then shows
 * splash state 7 on the first visit and main menu state 1 after that.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameHandler {

    /**
     * Description text index for each mission, picked by missionIndex in the mission list. Six
     * entries, while the state 0x40 screen cycles progressLevel through 1 to 6.
     */
    public static final int[] missionTextIds = {0x4B, 0x58, 0x65, 0x71, 0x7E, 0x88};

    private boolean initialized = false;
    /**
     * Added to the row number when highlighting and labelling mission list rows.
     */
    public int missionPage = 0;
    private int hintTimer;
    /**
     * Sum of the elapsed values passed to update. It is never reset in this class, so the state 7
     * timeout counts from construction.
     */
    private int tick;
    /**
     * 1 main menu, 2 settings, 3 and 4 scrolling text pages, 7 splash, 8 mission list, 9 message,
     * 0x40 hidden screen. 5 and 10 draw only the black background.
     */
    private int screenState;

    // Key sequence on the main menu that opens the hidden debug screen (0x40)
    private int[] comboMasks = {0x02, 0x200, 0x80, 0x80, 0x400};
    /**
     * How many entries of comboMasks have been matched in a row on the main menu.
     */
    private int comboIndex;
    private boolean firstVisit;

    /**
     * Main menu choice, 0 to 4 with wrap-around. 0 asks for confirmation and then shuts down, 1
     * opens the mission list, 2 settings, and 3 and 4 the text pages.
     */
    private int selectedOption;
    /**
     * Shared by the main menu exit prompt and the settings reset prompt. enter clears it.
     */
    private boolean confirming;
    /**
     * Row cursor on the settings and hidden screens, 0 to 3. On the main menu, left and right only
     * flip it between 0 and 1.
     */
    private int cursorRow;
    /**
     * Selected mission. UP and DOWN keep it in 0 to progressLevel - 1.
     */
    private int missionIndex;

    /**
     * Pixel scroll for states 3 and 4. It moves in steps of 8 within 0 to scrollMax, and setScreen
     * sets both values.
     */
    public int scrollOffset;
    public int scrollMax;

    public MenuScreen(GameCanvas game) {
        super(game);
        this.firstVisit = true;
    }

    public final synchronized void enter() {
        // The menu sequences are queued and loaded only on the first enter.
        if (!initialized) {
            game.queueSequence(0x3AEE);
            game.queueSequence(0x3874);
            game.queueSequence(0x3880);
            game.queueSequence(0x3908);
            game.startLoading();
            initialized = true;
        }
        selectedOption = 1;
        confirming = false;
        // Clears held keys so a key still down from the previous screen is not read as menu input.
        GameCanvas.keyState = 0;

        // The splash shows on the first visit only. update moves it to state 9 once tick passes
        // 3000.
        if (firstVisit) {
            game.queueSequence(0x587C);
            game.startLoading();
            setScreen(7);
            firstVisit = false;
        } else {
            setScreen(1);
        }
    }

    public final void pause() {
    }

    public final synchronized void dispose() {
    }

    public final void paint(GameCanvas canvas, boolean show) {
        Graphics g = canvas.graphics;
        // The background is always drawn first, so states 5 and 10 return with a black screen.
        drawBackground(g, canvas);

        if (screenState == 9) {
            g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.setColor(0x22660A);
            canvas.drawWrappedString("Play SOCOM: U.S. Navy SEALs also available on PlayStation\u00AE2 and PSP(TM) system!",
                    canvas.centerX + 40, canvas.centerX, 20, 17);

        } else if (screenState == 7) {
            g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            canvas.drawSequence(0x587C, 0, canvas.screenWidth >> 1, canvas.screenHeight >> 1);

        } else if (screenState == 10) {
            return;

        } else if (screenState == 1) {
            drawMainMenu(g, canvas);

        } else if (screenState == 2) {
            int bgColor = 0x2B4913;
            int panelWidth = canvas.screenWidth - 40;
            int panelHeight = canvas.screenHeight - 98;
            g.setColor(bgColor);
            g.fillRect(20, 49, panelWidth, panelHeight);
            g.setColor(0x112203);
            g.fillRect(20, 40, panelWidth - 1, 9);
            g.setColor(0x22660A);
            g.drawRect(20, 40, panelWidth - 1, 9);
            g.drawRect(20, 49, panelWidth - 1, panelHeight - 1);

            // While confirming, the settings panel shows the reset prompt texts in place of the
            // option rows.
            if (confirming) {
                canvas.drawTextAt(0x27, canvas.centerX, 48, 0x21);
                canvas.drawTextAt(0x28, canvas.centerX, 59, 0x11);
                canvas.drawTextAt(0x29, canvas.centerX, 69, 0x11);
                canvas.drawTextAt(0x2A, canvas.centerX, 79, 0x11);
                canvas.drawTextAt(0x2B, canvas.centerX, 89, 0x11);
            } else {
                g.setColor(0xFFFFFF);
                // The cursor square for row r sits at y 59 + 10r, level with the rows drawn at 59,
                // 69, 79 and 89.
                g.fillRect(30, 49 + cursorRow * 10 + 10, 4, 4);
                canvas.drawTextAt(13, canvas.screenWidth >> 1, 48, 0x21);

                // Each toggle row picks one of two text ids from its current flag.
                if (canvas.soundEnabled) {
                    canvas.drawTextAt(25, 40, 59, 20);
                } else {
                    canvas.drawTextAt(26, 40, 59, 20);
                }
                if (canvas.vibrateEnabled) {
                    canvas.drawTextAt(27, 40, 69, 20);
                } else {
                    canvas.drawTextAt(28, 40, 69, 20);
                }
                if (canvas.tutorialDone) {
                    canvas.drawTextAt(29, 40, 79, 20);
                } else {
                    canvas.drawTextAt(30, 40, 79, 20);
                }
                canvas.drawTextAt(31, 40, 89, 20);
            }

        } else if (screenState == 3) {
            int bgColor = 0x2B4913;
            int panelWidth = canvas.screenWidth - 20;
            int panelHeight = canvas.screenHeight - 38;
            g.setColor(bgColor);
            g.fillRect(10, 19, panelWidth, panelHeight);
            g.setColor(0x112203);
            g.fillRect(10, 10, panelWidth - 1, 9);
            g.setColor(0x22660A);
            g.drawRect(10, 10, panelWidth - 1, 9);
            g.drawRect(10, 19, panelWidth - 1, panelHeight - 1);
            canvas.drawTextAt(14, canvas.screenWidth >> 1, 18, 0x21);
            // Up and down arrows appear only when scrolling is possible in that direction.
            if (scrollOffset > 0) {
                canvas.drawSequence(0x3868, 0, canvas.screenWidth >> 1, 27);
            }
            if (scrollOffset < scrollMax) {
                canvas.drawSequence(0x3844, 0, canvas.screenWidth >> 1, (19 + panelHeight) - 11);
            }
            // Clips to the panel body below the title bar. The text origin moves up by
            // scrollOffset, so scrolled lines are cut off at the panel edges.
            g.setClip(10, 30, panelWidth, panelHeight - 24);
            canvas.drawSmallTextIndex(18, panelWidth - 10, canvas.screenWidth >> 1, 31 - scrollOffset, 17);

        } else if (screenState == 0x40) {
            int bgColor = 0x2B4913;
            int panelWidth = canvas.screenWidth - 20;
            int panelHeight = canvas.screenHeight - 78;
            g.setColor(bgColor);
            g.fillRect(10, 39, panelWidth, panelHeight);
            g.setColor(0x112203);
            g.fillRect(10, 30, panelWidth - 1, 9);
            g.setColor(0x22660A);
            g.drawRect(10, 30, panelWidth - 1, 9);
            g.drawRect(10, 39, panelWidth - 1, panelHeight - 1);
            g.setColor(0xFFFFFF);
            g.fillRect(20, 39 + cursorRow * 10 + 10, 4, 4);
            canvas.drawTextAt(32, canvas.screenWidth >> 1, 38, 0x21);
            if (canvas.firstLaunch) {
                canvas.drawTextAt(33, 30, 49, 20);
            } else {
                canvas.drawTextAt(34, 30, 49, 20);
            }
            if (canvas.invincible) {
                canvas.drawTextAt(35, 30, 59, 20);
            } else {
                canvas.drawTextAt(36, 30, 59, 20);
            }
            // Current progressLevel and progress values are appended to their labels.
            canvas.drawString(game.getTextString(0x25) + " " + canvas.progressLevel, 30, 69, 20);
            canvas.drawString(game.getTextString(0x26) + " " + canvas.progress, 30, 79, 20);

        } else if (screenState == 4) {
            int bgColor = 0x2B4913;
            int panelWidth = canvas.screenWidth - 20;
            int panelHeight = canvas.screenHeight - 38;
            g.setColor(bgColor);
            g.fillRect(10, 19, panelWidth, panelHeight);
            g.setColor(0x112203);
            g.fillRect(10, 10, panelWidth - 1, 9);
            g.setColor(0x22660A);
            g.drawRect(10, 10, panelWidth - 1, 9);
            g.drawRect(10, 19, panelWidth - 1, panelHeight - 1);
            canvas.drawTextAt(15, canvas.screenWidth >> 1, 18, 0x21);
            // Version string from the app property, drawn at the bottom-left corner.
            canvas.drawString("v" + GameCanvas.midlet.getAppProperty("MIDlet-Version"), 1,
                    canvas.screenHeight, 36);
            if (scrollOffset > 0) {
                canvas.drawSequence(0x3868, 0, canvas.screenWidth >> 1, 27);
            }
            if (scrollOffset < scrollMax) {
                canvas.drawSequence(0x3844, 0, canvas.screenWidth >> 1, (19 + panelHeight) - 11);
            }
            g.setClip(10, 30, panelWidth, panelHeight - 24);
            canvas.drawSmallTextIndex(17, panelWidth - 10, canvas.screenWidth >> 1, 31 - scrollOffset, 17);

        } else if (screenState == 5) {
            return;

        } else if (screenState == 8) {
            g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            int border = 0x22660A;
            int panelHeight = canvas.screenHeight - 8;
            int panelX = (canvas.screenWidth >> 1) - 80;
            int panelY = 4;
            int listX = panelX + 4;
            int listY = 24;
            int listWidth = 152;
            int listHeight = 82;
            int rowHeight = 10;

            // Star rating of the selected mission, one more star per 10 points from 50 up
            int starX = panelX + 4 + 4;
            for (int i = 0; i < 5; i++) {
                int frame = 1;
                // Star i stays lit (frame 1) when the score is at least 50 + 10i. For example, a
                // score of 72 lights stars 0 to 2 and darkens 3 and 4.
                if ((game.missionScores[missionIndex] < 90 && (game.missionScores[missionIndex] < 80 || i >= 4)
                        && (game.missionScores[missionIndex] < 70 || i >= 3)
                        && (game.missionScores[missionIndex] < 60 || i >= 2)
                        && (game.missionScores[missionIndex] < 50 || i != 0))) {
                    frame = 0;
                }
                canvas.drawSequence(0x3908, frame, starX + i * 18, 152);
            }

            g.setColor(border);
            // Outline with a cut lower-left corner, plus a divider at y 110 above the description
            // box.
            g.drawLine(panelX, panelY, panelX + 160, panelY);
            g.drawLine(panelX, panelY, panelX, panelY + panelHeight - 6);
            g.drawLine(panelX, panelY + panelHeight - 6, panelX + 6, panelY + panelHeight);
            g.drawLine(panelX + 6, panelY + panelHeight, panelX + 160, panelY + panelHeight);
            g.drawLine(panelX + 160, panelY, panelX + 160, panelY + panelHeight);
            g.drawLine(panelX, 110, panelX + 160, 110);

            g.setColor(0);
            g.fillRect(listX, listY, listWidth, listHeight);
            g.setColor(border);
            g.drawRect(listX, listY, listWidth - 1, listHeight - 1);

            canvas.drawTextAt(0x13, canvas.screenWidth >> 1, 10, 17);
            // Six rows at a 13-pixel pitch from listY + 3. The highlighted row is the one whose
            // index plus missionPage equals missionIndex.
            for (int i = 0; i < 6; i++) {
                if (i + missionPage == missionIndex) {
                    g.setColor(0x19819D);
                    g.fillRect(listX + 4, listY + 3 + i * (rowHeight + 3), listWidth - 8, rowHeight);
                    g.setColor(0xFFEEAF);
                    g.drawRect(listX + 4, listY + 3 + i * (rowHeight + 3), (listWidth - 8) - 1, rowHeight - 1);
                } else {
                    g.setColor(0xFF00485B);
                    g.fillRect(listX + 4, listY + 3 + i * (rowHeight + 3), listWidth - 8, rowHeight);
                    g.setColor(0xFF00617B);
                    g.fillRect(listX + 4, listY + 3 + i * (rowHeight + 3), listWidth - 8, 1);
                }
                // Rows at or beyond progressLevel are labelled unavailable.
                if (i >= canvas.progressLevel) {
                    canvas.drawString("Not Available", canvas.screenWidth >> 1, listY + 5 + i * (rowHeight + 3), 17);
                } else {
                    canvas.drawString("Mission " + (i + 1 + missionPage), canvas.screenWidth >> 1,
                            listY + 5 + i * (rowHeight + 3), 17);
                }
            }

            g.setColor(0x22660A);
            g.drawRect(listX, 115, listWidth - 1, 53);
            canvas.drawString(game.getTextString(0x32) + " " + (missionIndex + 1) + ":",
                    listX + 4, 115 + 4, 20);
            // missionTextIds is indexed by missionIndex, so missionIndex has to stay within 0 to
            // 5.
            canvas.drawSmallTextIndex(missionTextIds[missionIndex],
                    144, listX + 4, 115 + 4 + 9, 20);
        }
    }

    private void drawBackground(Graphics g, GameCanvas canvas) {
        g.setColor(0xFF000000);
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
    }

    private void drawMainMenu(Graphics g, GameCanvas canvas) {
        canvas.drawSequence(0x3AEE, 0, canvas.screenWidth >> 1, 56);

        if (confirming) {
            int boxY = 110;
            // The 128-wide box is centred: (screenWidth - 128) >> 1 is its left edge.
            int boxX = GameCanvas.screenWidth - 128;
            g.setColor(0x404040);
            g.fillRect(boxX >> 1, boxY, 128, 30);
            g.setColor(0x98E4FE);
            g.drawRect(boxX >> 1, boxY, 128, 30);
            canvas.drawSmallTextIndex(44, 120, canvas.screenWidth >> 1, 110 + 8, 17);
        } else {
            int boxY = 120;
            int boxX = GameCanvas.screenWidth - 128;
            g.setColor(0x404040);
            g.fillRect(boxX >> 1, boxY, 128, 20);
            g.setColor(0x98E4FE);
            g.drawRect(boxX >> 1, boxY, 128, 20);

            // Selection arrows wobble with the menu timer
            canvas.drawSequence(0x3874, 0, ((canvas.screenWidth - 120) >> 1) + 10 - (tick >> 7) % 4, 132);
            // (tick >> 7) % 4 steps through 0 to 3, changing every 128 tick units, and pushes the
            // two arrows apart. For example, tick 640 gives 5 % 4 = 1.
            canvas.drawSequence(0x3880, 0, ((canvas.screenWidth - 120) >> 1) + 120 - 10 + (tick >> 7) % 4, 132);

            if (selectedOption == 1) {
                canvas.drawTextAt(0xC, canvas.screenWidth >> 1, 120 + 8, 17);
            } else if (selectedOption == 2) {
                canvas.drawTextAt(0xD, canvas.screenWidth >> 1, 120 + 8, 17);
            } else if (selectedOption == 3) {
                canvas.drawTextAt(0xE, canvas.screenWidth >> 1, 120 + 8, 17);
            } else if (selectedOption == 4) {
                canvas.drawTextAt(0xF, canvas.screenWidth >> 1, 120 + 8, 17);
            } else if (selectedOption == 0) {
                canvas.drawTextAt(0x10, canvas.screenWidth >> 1, 120 + 8, 17);
            }
        }

        canvas.drawTextAt(0x14, canvas.screenWidth >> 1, 144, 17);
        canvas.drawTextAt(0x15, canvas.screenWidth >> 1, 153, 17);
    }

    public final void update(int elapsed) {
        tick += elapsed;
        // Any sound other than index 0 is stopped. Track 0 restarts when nothing is playing and
        // sound is on, except in states 9, 7 and 8.
        if (game.currentSoundIndex != 0) {
            game.stopSound();
        }
        if (!game.soundPlaying && GameCanvas.soundEnabled && screenState != 9 && screenState != 7 && screenState != 8) {
            game.playSound(0);
        }
        if (hintTimer > 0) {
            hintTimer -= elapsed;
        }
        // The splash ends once tick passes 3000.
        if (screenState == 7 && tick > 3000) {
            setScreen(9);
        }
    }

    /**
     * Action 1 quits and action 4 returns to the main menu from any screen. After that, input is
     * routed by screenState, and KEY_SELECT acts as select on every screen.
     */
    public final void handleKeys(int keyState, int action) {
        if (action == 1) {
            game.shutdown();
            return;
        }
        if (action == 4) {
            setScreen(1);
            return;
        }
        // Any input on the blank state 10 moves to the message screen.
        if (screenState == 10) {
            setScreen(9);
            return;
        }
        if (screenState == 9 && ((keyState & GameCanvas.KEY_SELECT) != 0 || action == 0xB)) {
            setScreen(1);
            return;
        }
        if (screenState == 1) {
            // While the exit prompt is up, select or action 5 runs activateSelection, which shuts
            // down because selectedOption is 0. Action 6 cancels and restores the soft keys.
            if (confirming) {
                if ((keyState & GameCanvas.KEY_SELECT) != 0 || action == 5) {
                    activateSelection();
                } else if (action == 6) {
                    confirming = false;
                    game.setSoftKeys(3, 4);
                }
                return;
            }
            // Each press has to include the next mask in comboMasks, or the count drops to 0. This
            // runs before the select check, so a select press also moves or resets the combo.
            if (keyState > 0) {
                if ((keyState & comboMasks[comboIndex]) != 0) {
                    comboIndex++;
                    if (comboIndex >= 5) {
                        setScreen(0x40);
                        comboIndex = 0;
                    }
                } else {
                    comboIndex = 0;
                }
            }
            // Option 0 asks for confirmation first. Every other option acts at once.
            if ((keyState & GameCanvas.KEY_SELECT) != 0 || action == 3) {
                if (selectedOption == 0) {
                    confirming = true;
                    game.setSoftKeys(5, 6);
                } else {
                    activateSelection();
                }
                return;
            }
            // Left and right wrap selectedOption over 0 to 4: left from 0 gives 4, and right from
            // 4 gives 0.
            if ((keyState & GameCanvas.KEY_LEFT) != 0) {
                selectedOption--;
                if (selectedOption < 0) {
                    selectedOption = 4;
                }
                game.playSound(0xD);
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = 1;
                }
            }
            if ((keyState & GameCanvas.KEY_RIGHT) != 0) {
                selectedOption++;
                if (selectedOption > 4) {
                    selectedOption = 0;
                }
                game.playSound(0xD);
                cursorRow++;
                if (cursorRow > 1) {
                    cursorRow = 0;
                }
            }
            return;
        }

        if (screenState == 8) {
            if ((keyState & GameCanvas.KEY_SELECT) != 0 || action == 3) {
                // Select opens the chosen mission.
                game.openMission(missionIndex);
            }
            // UP and DOWN clamp rather than wrap. DOWN stops at progressLevel - 1.
            if ((keyState & GameCanvas.KEY_UP) != 0) {
                game.playSound(0xD);
                missionIndex--;
                if (missionIndex < 0) {
                    missionIndex = 0;
                }
            }
            if ((keyState & GameCanvas.KEY_DOWN) != 0) {
                game.playSound(0xD);
                missionIndex++;
                if (missionIndex >= GameCanvas.progressLevel) {
                    missionIndex = GameCanvas.progressLevel - 1;
                }
            }
        }

        if (screenState == 2) {
            if (confirming) {
                // Action 6 cancels the reset. Select or action 5 resets the save and puts the
                // cursor back on row 0. Both restore soft keys 3 and 4.
                if (action == 6) {
                    confirming = false;
                    game.setSoftKeys(3, 4);
                } else if ((keyState & GameCanvas.KEY_SELECT) != 0 || action == 5) {
                    confirming = false;
                    game.setSoftKeys(3, 4);
                    game.resetSave();
                    cursorRow = 0;
                }
                return;
            }
            // Rows 0 to 2 toggle a flag and then save the config. Row 3 opens the reset prompt and
            // returns before saving.
            if ((keyState & GameCanvas.KEY_SELECT) != 0 || action == 3) {
                if (cursorRow == 0) {
                    GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                    if (!GameCanvas.soundEnabled) {
                        game.stopSound();
                    }
                }
                if (cursorRow == 1) {
                    GameCanvas.vibrateEnabled = !GameCanvas.vibrateEnabled;
                    GameCanvas.vibrate();
                }
                if (cursorRow == 2) {
                    GameCanvas.tutorialDone = !GameCanvas.tutorialDone;
                }
                if (cursorRow == 3) {
                    confirming = true;
                    game.setSoftKeys(5, 6);
                    return;
                }
                game.saveConfig();
            }
            if ((keyState & GameCanvas.KEY_UP) != 0) {
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = 3;
                }
            }
            if ((keyState & GameCanvas.KEY_DOWN) != 0) {
                cursorRow++;
                if (cursorRow > 3) {
                    cursorRow = 0;
                }
            }
        }

        // Row 0 and row 1 toggle flags. Row 2 cycles progressLevel 1 to 6, with 6 wrapping to 1,
        // and row 3 cycles progress 0 to 8. Nothing here saves the config.
        if (screenState == 0x40) {
            if ((keyState & GameCanvas.KEY_SELECT) != 0 || action == 3) {
                if (cursorRow == 0) {
                    GameCanvas.firstLaunch = !GameCanvas.firstLaunch;
                }
                if (cursorRow == 1) {
                    GameCanvas.invincible = !GameCanvas.invincible;
                }
                if (cursorRow == 2) {
                    GameCanvas.progressLevel++;
                    if (GameCanvas.progressLevel > 6) {
                        GameCanvas.progressLevel = 1;
                    }
                }
                if (cursorRow == 3) {
                    GameCanvas.progress++;
                    if (GameCanvas.progress > 8) {
                        GameCanvas.progress = 0;
                    }
                }
            }
            if ((keyState & GameCanvas.KEY_UP) != 0) {
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = 3;
                }
            }
            if ((keyState & GameCanvas.KEY_DOWN) != 0) {
                cursorRow++;
                if (cursorRow > 3) {
                    cursorRow = 0;
                }
            }
        }

        // Steps of 8 are clamped. With scrollMax 36, the offset goes 0, 8, ..., 32, then 36.
        if (screenState == 4 || screenState == 3) {
            if ((keyState & GameCanvas.KEY_UP) != 0) {
                scrollOffset -= 8;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            } else if ((keyState & GameCanvas.KEY_DOWN) != 0) {
                scrollOffset += 8;
                if (scrollOffset > scrollMax) {
                    scrollOffset = scrollMax;
                }
            }
        }
    }

    /**
     * Maps the main menu option to its action: 0 shuts down and 1 to 4 open states 8, 2, 3 and 4.
     */
    private void activateSelection() {
        if (selectedOption == 0) {
            game.shutdown();
            return;
        }
        if (selectedOption == 1) {
            setScreen(8);
        } else if (selectedOption == 2) {
            setScreen(2);
        } else if (selectedOption == 3) {
            setScreen(3);
        } else if (selectedOption == 4) {
            setScreen(4);
        }
    }

    public final void setScreen(int target) {
        // Clears key state so the press that changed the screen is not handled again by the new
        // one.
        GameCanvas.keyState = 0;
        if (target == 1) {
            game.setSoftKeys(3, -1);
        } else if (target == 2) {
            game.setSoftKeys(3, 4);
            // The settings and hidden screens start with the cursor on row 0.
            cursorRow = 0;
        } else if (target == 3) {
            scrollOffset = 0;
            // Each text page gets its own scroll limit, 36 here and 120 for state 4, and starts at
            // the top.
            scrollMax = 36;
            game.setSoftKeys(-1, 4);
        } else if (target == 4) {
            scrollOffset = 0;
            scrollMax = 120;
            game.setSoftKeys(-1, 4);
        } else if (target == 5) {
            game.setSoftKeys(3, 4);
        } else if (target == 0x40) {
            game.setSoftKeys(3, 4);
            cursorRow = 0;
        } else if (target == 8) {
            // Sound stops when entering the mission list, and update does not restart it in state
            // 8.
            game.stopSound();
            game.setSoftKeys(3, 4);
        } else if (target == 9) {
            game.setSoftKeys(11, -1);
        } else if (target == 10) {
            game.setSoftKeys(-1, -1);
        }
        // The state is set only after the per-target setup, and then a repaint is requested.
        screenState = target;
        game.repaint();
    }
}
