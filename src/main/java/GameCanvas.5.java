import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {
    private static GameMIDlet midlet;
    private static boolean musicOn = true; //是否开启音乐
    private static boolean ready2 = true;
    private static boolean active2 = true;
    private static byte savedCol = 0;
    private static byte savedRow = 0;
    private static int choice = 0;
    private static boolean active = true;
    private static boolean attackMode = false;
    private static boolean debug = false;
    private static int menuIndex = 0;
    private static byte currentTurnSide;
    private static int screenId = 0;
    private static int lastKey = 0;
    private static int keyCode = 0;
    private static Command leftCommand = null;
    public static short screenWidth = 128;
    public static short screenHeight = 128;
    private static int hoverY = 0;
    private static int cursorY;
    private static int drawY;
    private static int firstTileX;
    private static int colCount;
    private static int cellWidth;
    private static int cellHeight;
    private static int gapX;
    private static int gapY;

    private static byte animFrame;
    private static byte animFrame2;

    private static final String[] actionLabels = new String[]{"攻击",
            "移动", "技能", "物品", "休息", "结束", "返回"}; // 游戏中操作菜单名字
    private static String[] menuItems;
    private static String[] itemLabels;
    private static byte[] menuCounts;
    private static Font font = Font.getDefaultFont(); // 取得缺省字体

    private static int panelHeight = GameCanvas.lineHeight * 2 + 6;

    private static int panelY = screenHeight - panelHeight; // 面板的上边界
    private static int bottomBarHeight = GameCanvas.lineHeight * 2 + 6;
    private static int bottomBarTop = screenHeight - bottomBarHeight; // 底栏条的位置
    private static int listBottom = GameCanvas.lineHeight * GameCanvas.menuLabels.length + 6;
    private static int menuWidth;
    private static byte menuIndex2 = 0;
    private static boolean needsLoad = false;
    private static boolean autoMode = false;
    private static boolean alignBottom = false;
    private static boolean aboutMode = false;
    private static Image gilImage;
    private static Image iconImage;
    private static Image[] iconImages;
    private static Image[] unitImages;
    private static Image[] itemImages;
    private static Image[] effectImages;
    private static Image iconImage2;
    private static Image titleImage;
    private static Image arrowHeadLeft;
    private static Image arrowHeadRight;
    private static byte[][] tileMap;
    private static byte initStep;
    private static byte saveSlot;
    private static byte chapter;

    private static byte endState;
    private static byte currentSide;

    private static RecordStore recordStore;
    private static boolean hasSave;

    public static boolean detailToggle;
    public static int battleTurn;
    public static int level;

    private static void openDiscardMenu() {
        if (menuItems == null) {
            Player2.moveMinY = 7;
            returnToMenu();
            return;
        }
        // 选择了物品
        currentTurnSide = menuIndex2;
        menuIndex2 = 0;
        int count = 0;
        for (int i = 0; i < 25; ++i) {
            if (Player2.gridState[i] > 0) {
                if (count == currentTurnSide) {
                    if (Player2.equipStats[i][2] == 99) {
                        return;
                    }
                    break;
                }
                ++count;
            }
        }
        menuItems = new String[2];
        menuItems[0] = "抛弃";
        menuItems[1] = "取消";
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        updateCommands();
        screenId = 60;
    }

    private static void useItem() {
        if (menuIndex2 == 0) {
            // 如果选中“使用”
            int itemIndex = 0;
            for (int i = 0; i < 25; ++i) {
                if (Player2.equipStats[i][0] == 0 && Player2.gridState[i] > 0) {
                    if (itemIndex == currentTurnSide) {
                        itemIndex = i;
                        // 消耗一个
                        --Player2.gridState[i];
                        break;
                    }

                    ++itemIndex;
                }
            }
            // 恢复体力
            Player2.attackerPlayer.hp += Player2.equipStats[itemIndex][3];
            if (Player2.attackerPlayer.hp > Player2.attackerPlayer.maxHp) {
                Player2.attackerPlayer.hp = Player2.attackerPlayer.maxHp;
            }
            // 恢复气力
            Player2.attackerPlayer.energy += Player2.equipStats[itemIndex][4];

            if (Player2.attackerPlayer.energy > Player2.attackerPlayer.maxEnergy) {
                Player2.attackerPlayer.energy = Player2.attackerPlayer.maxEnergy;
            }
        }

        Player2.moveMinY = 8;
        returnToMenu();
    }

    private static void equipItem() {
        if (menuIndex2 == 0) {
            // 如果选中“装备”
            int count = 0;
            int itemId = 0;

            int slot;
            for (slot = 0; slot < 3; ++slot) {
                itemId = Player2.equippedItems[Player2.attackerPlayer.heroId - 1][slot];
                if (itemId != 0) {
                    if (count == currentTurnSide) {
                        // 卸下装备
                        ++Player2.gridState[itemId];
                        Player2.equippedItems[Player2.attackerPlayer.heroId - 1][slot] = 0;
                        Player2.attackerPlayer.equipAttack -= Player2.equipStats[itemId][5];
                        Player2.attackerPlayer.equipDefense -= Player2.equipStats[itemId][6];
                        return;
                    }

                    ++count;
                }
            }

            for (itemId = 0; itemId < 25; ++itemId) {
                slot = Player2.equipStats[itemId][0];
                // 换上新装备，原部位的装备放回物品栏
                if (slot != 0 && Player2.gridState[itemId] > 0) {
                    if (count == currentTurnSide) {
                        int oldItem = Player2.equippedItems[Player2.attackerPlayer.heroId - 1][slot - 1];
                        if (oldItem != 0) {
                            ++Player2.gridState[oldItem];
                            Player2.attackerPlayer.equipAttack -= Player2.equipStats[oldItem][5];
                            Player2.attackerPlayer.equipDefense -= Player2.equipStats[oldItem][6];
                        }

                        --Player2.gridState[itemId];
                        Player2.equippedItems[Player2.attackerPlayer.heroId - 1][slot - 1] = (byte) itemId;
                        Player2.attackerPlayer.equipAttack += Player2.equipStats[itemId][5];
                        Player2.attackerPlayer.equipDefense += Player2.equipStats[itemId][6];
                        return;
                    }

                    ++count;
                }
            }
        }
    }

    private static void consumeItem() {
        if (menuIndex2 == 0) {
            int count = 0;

            for (int i = 0; i < 25; ++i) {
                if (Player2.gridState[i] > 0) {
                    if (count == currentTurnSide) {
                        --Player2.gridState[i];
                        break;
                    }

                    ++count;
                }
            }
        }

        Player2.moveMinY = 10;
        returnToMenu();
    }

    private static void moveMenuCursor() {
        switch (keyCode) {
            case 1:
            case KEY_NUM5:
                onMenuSelect();
                break;
            case KEY_NUM2:
            case KEY_NUM4:
                --menuIndex2;
                if (menuIndex2 < 0) {
                    menuIndex2 = (byte) (menuItems.length - 1);
                }
                break;
            case KEY_NUM6:
            case KEY_NUM8:
                ++menuIndex2;
                if (menuIndex2 == menuItems.length) {
                    menuIndex2 = 0;
                }
        }
    }

    //Main menu selection
    private static void onMenuSelect() {
        switch (menuIndex2) {
            case 0: // First menu item
                if (hasSave) {
                    loadGame();
                } else {
                    startNewGame();
                }
                return;
            case 1: // Second menu item
                if (hasSave) {
                    startNewGame();
                    return;
                }
                if (ready2) {
                    toggleMusic();
                    return;
                }
                showHelpScreen();
                return;
            case 2: // Third menu item
                if (hasSave) {
                    if (ready2) {
                        toggleMusic();
                        return;
                    }
                    showHelpScreen();
                    return;
                }
                if (ready2) {
                    showHelpScreen();
                    return;
                }
                showAboutScreen();
                return;
            case 3: // Fourth menu item
                if (hasSave) {
                    if (ready2) {
                        showHelpScreen();
                        return;
                    }
                    showAboutScreen();
                    return;
                }
                if (ready2) {
                    showAboutScreen();
                    return;
                }
                setReady();
                return;
            case 4: // Fifth menu item
                if (hasSave) {
                    if (ready2) {
                        showAboutScreen();
                        return;
                    }
                    setReady();
                    return;
                }
                setReady();
                return;
            case 5: // Sixth menu item
                setReady();
                return;
            default:
                return;
        }
    }

    // Menu action handler - opens menu panels based on selection
    private static void handleMainMenuAction() {
        String[] panelItems = null;
        switch (menuIndex2) {
            case 0:
                screenId = 4;
                updateCommands();
                return;
            case 1:
            {
                screenId = 26;
                menuIndex2 = 0;
                updateCommands();
                panelItems = new String[1];
                Player2 gamePlayer = Player2.findById(Player2.maxLevel);
                if (gamePlayer == null) {
                    return;
                }
                panelItems[0] = gamePlayer.name;
                openPanel(-1, -1, -1, -1, panelItems, null, -1, -1, -1, -1, null);
                return;
            }
            case 2:
                triggerEvent((byte) 105);
                initStep = 0;
                return;
            case 3:
                if (hasSave) {
                    loadGame();
                    return;
                }
                continueGame();
                return;
            case 4:
                if (hasSave) {
                    continueGame();
                    return;
                }
                if (ready2) {
                    toggleMusic();
                    return;
                }
                showHelpScreen();
                return;
            case 5:
                if (hasSave) {
                    if (ready2) {
                        toggleMusic();
                        return;
                    }
                    showHelpScreen();
                    return;
                }
                if (ready2) {
                    showHelpScreen();
                    return;
                }
                returnToMainMenu();
                return;
            case 6:
                if (!hasSave) {
                    returnToMainMenu();
                    return;
                }
                // 如果有存档
                if (ready2) {
                    showHelpScreen();
                    return;
                }
                returnToMainMenu();
                return;
            case 7:
                returnToMainMenu();
                break;
        }

    }

    private static void returnToMainMenu() {
        menuIndex2 = 0;
        screenId = 25;
        showSettingsMenu();
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        updateCommands();
    }


    // Start menu action - handles start game menu selections
    private static void handleStartMenu() {
        if (menuIndex2 == 0) {
            menuIndex2 = 0;
            autoMode = false;
            screenId = 2;
            buildToggleItems();
            playTitleMusic();
            updateCommands();
            return;
        }

        menuIndex2 = 0;
        screenId = 6;
        buildToggleItems();
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        updateCommands();
    }

    private static void toggleMusic() {
        musicOn = !musicOn;
        if (musicOn) {
            if (screenId == 2) {
                playTitleMusic();
            } else if (screenId == 6) {
                playPlayerMusic();
            }
        } else {
            stopMusic();
        }

        if (screenId == 6) {
            buildToggleItems();
            openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        } else {
            buildToggleItems();
        }

        saveSoundSetting();
    }

    // 商店操作
    private static void handleStoreAction() {
        if (menuIndex2 == 0) {
            // 如果选中第一项“购买”
            openShopBuyList();
        } else if (menuIndex2 == 1) {
            // 如果选中第二项“出售”
            screenId = 15;
            showItemMessage("没有物品可出售");
        } else if (menuIndex2 == 2) {
            // 如果选中第三项“装备”
            showPartyStatus();
        } else if (menuIndex2 == 3) {
            // 如果选中第四项“离开”
            screenId = 13; // 菜单
            menuItems = new String[2];
            menuItems[0] = "离开";
            menuItems[1] = "取消";
            openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        }
        updateCommands();
        menuIndex2 = 0;
    }

    private static void selectPartyMember() {
        int count = 0;

        Player2 unit;
        for (Enumeration units = Player2.players.elements(); units.hasMoreElements(); ) {
            unit = (Player2) units.nextElement();
            // 我方已出场且存活的单元
            if (unit.state == 0 && unit.faction == 0 && unit.alive) {
                if (count == menuIndex2) {
                    Player2.attackerPlayer = unit;
                    showEquipMenu();
                    break;
                }

                ++count;
            }
        }

        screenId = 19;
    }

    private static void handleNewGame() {
        if (menuIndex2 == 0) {
            Player2.selectedId = 5;
            // 取ID为1的单元作为当前单元
            Player2.attackerPlayer = Player2.findById(1);
            Player2.setActivePlayer(Player2.attackerPlayer);

            returnToMenu();
            playPlayerMusic();
        } else if (menuIndex2 == 1) {
            openBuyMenu();
        }
        menuIndex2 = 0;
    }

    private static void openBuyConfirm() {
        if (menuItems == null) {
            openBuyMenu();
            return;
        }
        currentTurnSide = menuIndex2;
        int count = 0;
        for (int i = 0; i < 25; ++i) {
            if (Player2.equipStats[i][2] <= chapter) {
                if (count == currentTurnSide) {
                    // 货币足够且数量未满时才可购买
                    if (Player2.actionPoints >= Player2.equipStats[i][7] && Player2.gridState[i] <= 98) {
                        break;
                    }
                    return;
                }
                ++count;
            }
        }
        screenId = 16;
        menuIndex2 = 0;
        menuItems = new String[2];
        menuItems[0] = "购买";
        menuItems[1] = "取消";
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        updateCommands();
    }

    private static void buyItem() {
        if (menuIndex2 == 0) {
            int count = 0;
            for (int i = 0; i < 25; ++i) {
                if (Player2.equipStats[i][2] <= chapter) {
                    if (count == currentTurnSide) {
                        ++Player2.gridState[i];
                        Player2.actionPoints -= Player2.equipStats[i][7];
                        break;
                    }
                    ++count;
                }
            }
        }
        openShopBuyList();
        updateCommands();
        menuIndex2 = 0;
    }

    private static void openSellConfirm() {
        if (menuItems == null) {
            openBuyMenu();
            return;
        }
        currentTurnSide = menuIndex2;
        menuIndex2 = 0;
        int count = 0;
        for (int i = 0; i < 25; ++i) {
            if (Player2.gridState[i] > 0) {
                if (count == currentTurnSide) {
                    // 该物品不可出售
                    if (Player2.equipStats[i][2] == 99) {
                        return;
                    }
                    break;
                }
                ++count;
            }
        }
        screenId = 17;
        menuItems = new String[2];
        menuItems[0] = "出售";
        menuItems[1] = "取消";
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        updateCommands();
    }

    private static void sellItem() {
        if (menuIndex2 == 0) {
            int count = 0;
            for (int i = 0; i < 25; ++i) {
                if (Player2.gridState[i] > 0) {
                    if (count == currentTurnSide) {
                        --Player2.gridState[i];
                        Player2.actionPoints += Player2.equipStats[i][8];
                        break;
                    }
                    ++count;
                }
            }
        }
        showItemMessage("没有物品可出售");
        screenId = 15;
        updateCommands();
        menuIndex2 = 0;
    }

    private static void openBuyMenu() {
        screenId = 12;
        menuItems = new String[4];
        menuItems[0] = "购买";
        menuItems[1] = "出售";
        menuItems[2] = "装备";
        menuItems[3] = "离开";
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        menuIndex2 = 0;
        updateCommands();
    }

    private static void showPartyStatus() {
        System.out.println("==========================================================");
        screenId = 18;
        int count = 0;
        Player2 unit;

        for (Enumeration units = Player2.players.elements(); units.hasMoreElements(); ) {
            unit = (Player2) units.nextElement();
            // 只统计我方已出场且存活的单元
            if (unit != null && unit.state == 0 && unit.faction == 0 && unit.alive) {
                ++count;
            }
        }

        menuItems = new String[count];
        count = 0;

        for (Enumeration allUnits = Player2.players.elements(); allUnits.hasMoreElements(); ) {
            unit = (Player2) allUnits.nextElement();
            // 显示我方已出场单元
            if (unit.state == 0 && unit.faction == 0 && unit.alive) {
                menuItems[count] = Player2.getHeroName(unit.heroId).toString() + "\n  " + Player2.getClassName(unit.heroClass);
                ++count;
                if (count == menuItems.length) {
                    break;
                }
            }
        }

        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        menuIndex2 = 0;
        updateCommands();
    }

    private static void openShopBuyList() {
        screenId = 14;
        int count = 0;

        int i;
        for (i = 0; i < 25; ++i) {
            if (Player2.equipStats[i][2] <= chapter) {
                ++count;
            }
        }

        if (count == 0) {
            menuItems = null;
            itemLabels = new String[1];
            itemLabels[0] = "没有物品可购买";
            openPanel(-1, -1, -1, -1, (String[]) null, (byte[]) null, screenWidth >> 2,
                    screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, itemLabels);
            return;
        }

        menuItems = new String[count];
        itemLabels = new String[count];
        count = 0;

        for (i = 0; i < 25; ++i) {
            if (Player2.equipStats[i][2] <= chapter) {
                menuItems[count] = Player2.itemNames[i];
                itemLabels[count] = Player2.equipDescriptions[i].toString() + "\n买价:" + Player2.equipStats[i][7] + "\n货币:" + Player2.actionPoints;
                ++count;
            }
        }

        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, itemLabels);
    }

    // 商店 出售
    private static void showItemMessage(String emptyMessage) {
        int count = 0;

        int i;
        for (i = 0; i < 25; ++i) {
            if (Player2.gridState[i] > 0) {
                ++count;
            }
        }

        if (count == 0) {
            menuItems = null;
            itemLabels = new String[1];
            itemLabels[0] = emptyMessage;
            openPanel(-1, -1, -1, -1, (String[]) null, (byte[]) null, screenWidth >> 2,
                    screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, itemLabels);
            return;
        }

        menuItems = new String[count];
        itemLabels = new String[count];
        menuCounts = new byte[count];
        count = 0;

        for (i = 0; i < 25; ++i) {
            if (Player2.gridState[i] > 0) {
                menuItems[count] = Player2.itemNames[i];
                if (Player2.equipStats[i][2] != 99) {
                    itemLabels[count] = Player2.equipDescriptions[i].toString() + "\n卖价:" + Player2.equipStats[i][8] + "\n货币:" + Player2.actionPoints;
                } else {
                    itemLabels[count] = Player2.equipDescriptions[i].toString() + "\n不可出售或抛弃";
                }

                menuCounts[count] = Player2.gridState[i];
                ++count;
            }
        }

        openPanel(-1, -1, -1, -1, menuItems, menuCounts, -1, -1, -1, -1, itemLabels);
    }

    // 新游戏
    private static void startNewGame() {
        saveSlot = 1;
        chapter = 1;
        endState = 1;
        Player2.selectedId = 4;
        clearGameState();
        currentSide = 0;
        initStep = 0;
        screenId = 3;
        Player2.moveMinY = 0;
        Player2.reset();
        Player2.maxLevel = 51;
        Player2.actionPoints = 20;
    }

    private static void clearGameState() {
        Effect.queue.removeAllElements();
        Player2.players.removeAllElements();
        Effect.finished.removeAllElements();
        Player2.hoverPlayer = null;
        Player2.messages = null;
        System.gc();
    }

    private static void nextChapter() {
        Player2.maxLevel = 51;
        Player2.cursorCol = 0;
        chapter++;
        clearGameState();

        endState = 1;
        Player2.selectedId = 4;
        currentSide = 0;
        initStep = 0;
        screenId = 3;
        Player2.moveMinY = 0;
        if (Player2.moveMinX > 1) {
            if (Player2.moveMinX <= 20) {
                Player2.actionPoints += 20;
            } else {
                Player2.actionPoints += 10;
            }
        }

        iconImage2 = null;
    }

    private static void loadGame() {
        if (!hasSave) {
            return;
        }
        Player2.maxLevel = 51;
        needsLoad = true;
        readSaveRecord();

        endState = 1;
        Player2.selectedId = 4;
        clearGameState();
        currentSide = 0;
        initStep = 0;
        screenId = 3;
    }

    private static void continueGame() {
        Player2.maxLevel = 51;
        clearGameState();

        endState = 1;
        Player2.selectedId = 4;
        currentSide = 0;
        initStep = 0;
        screenId = 3;
        Player2.moveMinY = 0;
        loadGameData();
        loadScore(13);
    }

    private static void showHelpScreen() {
        screenId = 10;
        showInfoForm("帮助",
                "\u6e38\u620f\u7b80\u4ecb\uff1a\n\u5728\u8fdc\u53e4\u7684\u795e\u9b54\u65f6\u4ee3\uff0c\u5149\u4e4b\u5973\u795e\u9732\u831c\u8389\u4e1d\u4e3a\u4e86\u5bf9\u6297\u6df7\u6c8c\u795e\u5361\u5965\u65af\uff0c\u96c6\u7ed3\u4e86\u6240\u6709\u529b\u91cf\u953b\u5236\u4e86\u5723\u5251\u3002\u5386\u6765\u53ea\u6709\u5149\u4e4b\u5973\u795e\u6240\u9009\u53d6\u7684\u52c7\u58eb\u624d\u6709\u8d44\u683c\u5728\u4e16\u754c\u5371\u96be\u7684\u65f6\u5019\u62e5\u6709\u5b83\uff0c\u5bf9\u6297\u9b54\u5251\u201c\u963f\u9c81\u54c8\u8428\u6258\u201d\u2026\u2026\n\n\u64cd\u4f5c\u65b9\u5f0f\uff1a\n2:\u4e0a 4:\u5de6 6:\u53f3 8:\u4e0b 5:\u653b\u51fb\n\u6309#\u952e\u5207\u6362\u89d2\u8272\n\u8f6e\u5230\u6211\u65b9\u56de\u5408\u65f6\u53ef\u4ee5\u6309\u5de6\u8f6f\u952e\u5f39\u51fa\u83dc\u5355\u3002\u4e0a\u9762\u6709\u4fdd\u5b58\u548c\u8bfb\u53d6\u7b49\u9009\u9879\u3002\u4e5f\u53ef\u4ee5\u67e5\u770b\u80dc\u5229\u6761\u4ef6\u3002\n\n\u4f7f\u7528\u89c4\u5219\uff1a\n\u5355\u673a\u6e38\u620f");
    }

    private static void showAboutScreen() {
        screenId = 10;
        showInfoForm("关于", "星河工作室出品\n云帆发行\n客服电话：000-00000000\n客服邮箱：support@publisher.example\n更多资讯请登陆\nwww.portal.example");
    }

    private static void showInfoForm(String title, String text) {
        Form form = new Form(title);
        leftCommand = new Command("返回", 3, 1);
        form.append(text);
        form.addCommand(leftCommand);
        form.setCommandListener(GameMIDlet.commandListener);
        Display.getDisplay(midlet).setCurrent(form);
    }

    private static boolean isBattleOver() {
        if (Player2.attackerPlayer == null) {
            return true;
        }

        boolean moved = moveTowardTarget(Player2.attackerPlayer);
        if (!moved) {
            Player2.attackerPlayer.attack = 1;
        }

        if (!moved) {
            return true;
        }
        return false;
    }

    private static void returnToMenu() {
        screenId = 4;
        updateCommands();
        menuIndex2 = 0;
    }

    private static void readSaveRecord() {
        byte[] data = new byte[3];
        try {
            recordStore = RecordStore.openRecordStore("sharp22", false);
            recordStore.getRecord(2, data, 0);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        }

        saveSlot = data[0];
        chapter = data[1];
    }

    private static void endPlayerTurn() {
        endTurnForSide(true);
        advanceTurn(10);
    }

    private static void useHealItem() {
        Player2 unit = Player2.attackerPlayer;
        unit.attack = 0;
        int restored = healUnit(unit);
        if (restored != 0) {
            addMessage(Player2.getHeroName(unit.heroId) + " 法+" + restored);
        }

        advanceTurn(10);
    }

    private static int healUnit(Player2 unit) {
        int restored = 0;
        if (unit.energy < unit.maxEnergy) {
            int amount = 4;
            if (unit.faction == 0 && Player2.equippedItems[unit.heroId - 1][2] == 20) {
                amount = 6;
            }

            // 超过最大值时取最大值
            if (unit.energy + amount > unit.maxEnergy) {
                unit.energy = unit.maxEnergy;
            } else {
                unit.energy += amount;
            }

            restored = amount;
        }

        return restored;
    }

    private static void advanceTurn(int duration) {
        active = true;
        Player2 nextUnit = null;
        byte side = currentSide;
        int index = Player2.players.indexOf(Player2.attackerPlayer);
        // 当前角色不在单元队列中
        if (index < 0) {
            // 查找下一个就绪单元
            nextUnit = findReadyUnit(0, Player2.players.size(), side);
            if (nextUnit != null) {
                focusUnit(nextUnit);
                spawnEffect(nextUnit, duration);
                return;
            }
        }

        // 查找下一个就绪单元
        nextUnit = findReadyUnit(index + 1, Player2.players.size(), side);
        if (nextUnit == null) { // 没找到
            nextUnit = findReadyUnit(0, index + 1, side); // 扫描剩余部分
        }

        if (nextUnit == null) {
            // 没有更多就绪单元，切换回合
            if (currentSide == 0) {
                currentSide = 2;
            } else if (currentSide == 1) {
                playPlayerMusic();
                currentSide = 0; // 开始我方回合
            } else if (currentSide == 2) {
                currentSide = 1; // 开始敌方回合
                playEnemyMusic();
            }

            updateCommands();
            resetUnitStates();
            endTurnForSide(false);
            if (side == 2) {
                addMessage("轮到敌方");
            } else if (side == 1) {
                ++Player2.moveMinX;
                addMessage("轮到我方\n" + "第" + Player2.moveMinX + "回合");
            }
        }

        if (nextUnit != null) {
            focusUnit(nextUnit);
            spawnEffect(nextUnit, duration);
        }
    }
}
