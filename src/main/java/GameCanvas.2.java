import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements CommandListener, Runnable{

    private static boolean musicOn = true;//是否音乐
    private static boolean ready2 = true;
    private static byte mode = 0;
    private static int selectPhase;
    private static boolean canAttack = false;
    private static boolean busy = false;
    private static boolean blinkOn = true;
    private static byte savedCol = 0;
    private static byte savedRow = 0;
    private static int choice = 0;
    private static boolean active2 = false;
    private static boolean active = true;
    private static boolean actionDone = false;
    private static boolean attackMode = false;
    private static boolean debug = false;
    private static int labelY = 24;
    private static int menuIndex = 0;
    private static byte currentTurnSide;
    private static int screenId = 0;
    private static int lastKey = 0;
    private static long expiryTime = System.currentTimeMillis() + 3600000L;
    private static int actionType = 0;
    private static Vector commandQueue = new Vector(4);
    public static short screenWidth = 128;
    public static short screenHeight = 128;

    private static byte actionState;
    private static int cameraY;
    private static int cursorY;
    private static byte animFrame2;
    private static final String[] actionLabels = {"攻击", "移动", "技能", "物品", "休息",
            "结束", "返回"};
    private static String[] menuItems;
    private static String[] itemLabels;
    private static byte[] menuCounts;
    private static Font font = Font.getDefaultFont();
    public static int lineHeight = font.getHeight() + 2;//行高
    private static byte menuIndex2 = 0;
    private static boolean autoMode = false;
    private static boolean alignBottom = false;//是否底部对齐
    private static boolean aboutMode = false;
    private static Image cursorImage;
    private static byte initStep;
    private static boolean hasSave;
    public static int level;
    private static boolean[] itemEnabled;

    private static void showActionMenu() {
        screenId = 5;
        updateCommands();
        menuIndex2 = 0;
        selectPhase = 1;
        int pos00 ;
        int pos10 ;
        int pos20 ;
        int pos30 ;

        String[] labels;
        if (Player2.attackerPlayer.equipSlot4 > 0) {
            labels = new String[2];
            labels[0] = actionLabels[4];
            labels[1] = actionLabels[6];
            itemLabels = new String[2];
            itemLabels[0] = "此人中了催眠无法移动";
            itemLabels[1] = "此人中了催眠无法移动";
            pos00 = 0;
            pos10 = 0;
            pos20 = font.stringWidth(labels[0]) + 20;
            pos30 = labels.length * lineHeight + 6;
            if (alignBottom) {
                pos00 = screenHeight - pos30;
            }

            if (aboutMode) {
                pos10 = screenWidth - pos20;
            }

            openPanel(pos10, pos00, pos20, pos30, labels, null, -1, -1, -1, -1, itemLabels);
        }else {
            if (canMoveTo(Player2.attackerPlayer.posX - 1, Player2.attackerPlayer.posY, (byte)3)) {
                busy = true;
            } else if (canMoveTo(Player2.attackerPlayer.posX , Player2.attackerPlayer.posY - 1, (byte)0)) {
                busy = true;
            } else if (canMoveTo(Player2.attackerPlayer.posX + 1, Player2.attackerPlayer.posY, (byte)1)) {
                busy = true;
            } else if (canMoveTo(Player2.attackerPlayer.posX, Player2.attackerPlayer.posY + 1, (byte)2)) {
                busy = true;
            } else {
                busy = false;
                menuIndex2 = 0;
            }
            findTarget();

            if (canAttack && busy) {
                    labels = new String[actionLabels.length];

                for(int i = 0; i < actionLabels.length; i++) {
                    labels[i] =  actionLabels[i];
                }


            }else if (!canAttack && busy){
                labels = new String[actionLabels.length - 1];
                for(int i = 0; i < actionLabels.length -1; i++) {
                    labels[i] =  actionLabels[i + 1];
                }
            }else if (canAttack && !busy){
                labels = new String[actionLabels.length - 1];
                for(int i = 0; i < actionLabels.length -1; i++) {

                    if (i < 1){
                        labels[i] =  actionLabels[i];
                    }
                    else if (i >= 1){
                        labels[i] =  actionLabels[i + 1];
                    }
                }
            }else  {
                labels = new String[actionLabels.length - 2];
                for(int i = 0; i < actionLabels.length - 2; i++) {
                    labels[i] =  actionLabels[i + 2];
                }
            }
            pos00 = 0;
            pos10 = 0;
            pos20 = font.stringWidth(labels[0]) + 20;
            pos30 = labels.length * lineHeight + 6;
            if(alignBottom) {
                pos00 = screenHeight - pos30;
            }

            if(aboutMode) {
                pos10 = screenWidth - pos20;
            }

            openPanel(pos10, pos00, pos20, pos30, labels, null, -1, -1, -1, -1,null);
     }

    }

    private static void showBattleMenu(){
        screenId =52;
        menuIndex2 = 0;
        updateCommands();
        selectPhase = 1;
        findTarget();
        String[] labels;
        if(canAttack) {
            labels = new String[4];
            labels[0] = actionLabels[0];
            labels[1] = actionLabels[2];
            labels[2] = actionLabels[3];
            labels[3] = actionLabels[4];
        } else {
            labels = new String[3];
            labels[0] = actionLabels[2];
            labels[1] = actionLabels[3];
            labels[2] = actionLabels[4];
        }
        int top = 0;
        int left = 0;
        int width = font.stringWidth(labels[0]) + 20;
        int height = labels.length * lineHeight + 6;
        if(alignBottom) {
            top = screenHeight - height;
        }

        if(aboutMode) {
            left = screenWidth - width;
        }

        openPanel(left, top, width, height, labels, null, -1, -1, -1, -1, null);
    }

    private static void showSkillMenu(){
        updateCommands();
        screenId =53;
        blinkOn = true;
        byte[] skills = findItemsOfKind(
                Player2.attackerPlayer.jobType,
                Player2.attackerPlayer.level);

       if (Player2.attackerPlayer.equipSlot5 <= 0 && skills != null) {
              menuItems = new String[skills.length];
           itemLabels = new String[skills.length];

            menuCounts = new byte[skills.length];

            for (int i = 0; i < skills.length; i++) {
                byte skillId = skills[i];
                menuItems[i] = Player2.skillNames[skillId];
                itemLabels[i] = Player2.skillDescriptions[skillId];
                menuCounts[i] = Player2.skillCosts[skillId];
           }

          menuIndex2 = 0;
           int top = 0;
           int left = 0;
           int width = font.stringWidth(menuItems[0]) + 20;
          int height = menuItems.length * lineHeight + 6;
           if (alignBottom) {
               top = screenHeight - height;
           }

          if (aboutMode) {
              left = screenWidth - width;
            }

          //说明框放在菜单的对角
          int infoLeft = 0;
          int infoTop = 0;
          int infoWidth = (screenWidth >> 1) + 20;
          int infoHeight = (lineHeight << 1) + 6;
            if (!alignBottom) {
                infoTop = screenHeight - infoHeight;
            }

           if (!aboutMode) {
               infoLeft = screenWidth - infoWidth;
           }

          openPanel(left, top, width, height, menuItems, menuCounts, infoLeft, infoTop, infoWidth, infoHeight, itemLabels);
          itemEnabled = new boolean[menuItems.length];

            for (int i = 0; i < menuItems.length; i++) {
                byte skillId = skills[i];
                if (Player2.attackerPlayer.energy >= Player2.skillCosts[skillId]) {
                    itemEnabled[i] = true;
                }
            }
        } else {
           blinkOn = false;
           menuItems = new String[1];

            if (skills == null) {
                menuItems[0] = "无技能";
            } else {
                menuItems[0] = "此人中了冰冻无法使用技能";
            }

          openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        }

    }

    //该职业在此等级可用的技能编号，没有则为null
    private static byte[] findItemsOfKind(byte skillClass, byte level) {
        int count = 0;
        for (int i = 0; i < Player2.skillTypes.length; i++) {
            if (skillClass == Player2.skillTypes[i] && level >= Player2.skillRanges[i]) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        byte[] skills = new byte[count];
        int n = 0;
        for (int i = 0; i < Player2.skillTypes.length; i++) {
            if (skillClass == Player2.skillTypes[i] && level >= Player2.skillRanges[i]) {
                skills[n] = (byte) i;
                n++;
            }
        }
        return skills;
    }

    //第rank个可用技能的编号加100
    private static int findTargetIndex(int rank, int type, int level) {
        int result = 0;
        for (int i = 0; i < Player2.skillTypes.length; i++) {
            if (type == Player2.skillTypes[i] && level >= Player2.skillRanges[i]) {
                if (rank == result) {
                    result = i;
                    break;
                }
                result++;
            }
        }
        result += 100;
        return result;
    }

    private static void showSettingsMenu() {
        updateCommands();
        screenId = 54;
        menuItems = new String[Player2.itemActions.length];

        for(int i = 0; i < Player2.itemActions.length; ++i) {
            menuItems[i] = Player2.itemActions[i];
        }
        menuIndex2 = 0;
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
    }

    private static void showUseItemMenu() {
        updateCommands();
        screenId =55;
        menuIndex2 = 0;
        int count = 0;

        for (int i = 0; i < 25; i++) {
            if ((Player2.equipStats[i][0] == 0) && (Player2.gridState[i] > 0)) {
                count++;
            }
        }

        if (count == 0) {
            menuItems = null;
            itemLabels = new String[1];
            itemLabels[0] = "没有物品可使用";
            openPanel(-1, -1, -1, -1, null, null, screenWidth >> 2, screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, itemLabels);
        }else {

            menuItems = new String[count];
            itemLabels = new String[count];
            menuCounts = new byte[count];

            int n = 0;
            for (int i = 0; i < 25; i++) {
                if (Player2.equipStats[i][0] == 0 && Player2.gridState[i] > 0) {
                    menuItems[n] = Player2.itemNames[i];
                    itemLabels[n] = Player2.equipDescriptions[i];
                    menuCounts[n] = Player2.gridState[i];
                    ++n;
                }
            }

             openPanel(-1, -1, -1, -1, menuItems, menuCounts, -1, -1, -1, -1, itemLabels);
        }

    }
   private static void showEquipMenu() {
        updateCommands();
        menuIndex2 = 0;
        int count = 0;
       System.out.println("1111111111111111111111111111111111");

        int i;
        for(i = 0; i < 25; ++i) {
            if(Player2.equipStats[i][0] != 0 && Player2.gridState[i] > 0) {
                ++count;
            }
        }
        for(i = 0; i < 3; ++i) {
            if(Player2.equippedItems[Player2.attackerPlayer.heroId - 1][i] != 0) {
                ++count;
            }
        }
       System.out.println("22222222222222222222222222222222222");
        menuItems = new String[count];
        itemLabels = new String[count];
        menuCounts = new byte[count];
            int n = 0;
            for(i = 0; i < 3; ++i) {
                byte itemId;
                if((itemId = Player2.equippedItems[Player2.attackerPlayer.heroId - 1][i]) != 0) {
                    menuItems[n] = new StringBuffer().append(Player2.itemNames[itemId]).append("(装)").toString();
                    itemLabels[n] = Player2.equipDescriptions[itemId];
                    menuCounts[n] = 1;
                    ++n;
                }
            }
           System.out.println("33333333333333333333333333333333333");
            for(i = 0; i < 25; ++i) {
                if(Player2.equipStats[i][0] != 0 && Player2.gridState[i] > 0) {
                     menuItems[n] = Player2.itemNames[i];
                    itemLabels[n] = Player2.equipDescriptions[i];
                     menuCounts[n] = Player2.gridState[i];
                    n++;
                }
            }
            if(n == 0) {
                menuItems = null;
                itemLabels = new String[1];
                itemLabels[0] = "没有物品可装备";
                openPanel(-1, -1, -1, -1, null, null, screenWidth >> 2, screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, itemLabels);

            } else {
                for(int j = 0; j < n; j++) {
                    System.out.println(""+menuItems[j]);
                    System.out.println(""+menuCounts[j]);
                    System.out.println(""+itemLabels[j]);
                }

                openPanel(-1, -1, -1, -1, menuItems, menuCounts, -1, -1, -1, -1, itemLabels);
        }

    }

    private static void showDiscardMenu() {
        updateCommands();
        screenId = 57;
        menuIndex2 = 0;
        showNotice("没有物品可抛弃");
    }

    private static void setConfirmOptions() {
        menuItems = new String[2];
        menuItems[0] = "确定";
        menuItems[1] = "取消";
    }

    private static void buildToggleItems() {
        updateCommands();
        if(autoMode) {
            if(hasSave) {
                if(ready2) {
                    menuItems = new String[8];
                    menuItems[0] = menuLabels[0].toString();
                    menuItems[1] = menuLabels[1].toString();
                    menuItems[2] = menuLabels[2].toString();
                    menuItems[3] = menuLabels[3].toString();
                    menuItems[4] = menuLabels[9].toString();
                    menuItems[5] = menuLabels[5].toString();
                    menuItems[6] = menuLabels[6].toString();
                    menuItems[7] = menuLabels[10].toString();

                    if(musicOn) {
                        StringBuffer buffer = new StringBuffer();
                        String[] items = menuItems;
                        items[5] = buffer.append(items[5]).append(":开").toString();
                    } else {
                        StringBuffer buffer = new StringBuffer();
                        String[] items = menuItems;
                        items[5] = buffer.append(items[5]).append(":关").toString();

                    }
                } else {
                    menuItems = new String[7];
                    menuItems[0] = menuLabels[0].toString();
                    menuItems[1] = menuLabels[1].toString();
                   menuItems[2] = menuLabels[2].toString();
                  menuItems[3] = menuLabels[3].toString();
                  menuItems[4] = menuLabels[9].toString();
                 menuItems[5] = menuLabels[6].toString();
                 menuItems[6] = menuLabels[10].toString();
                }
            } else if(ready2) {
                menuItems = new String[7];
                menuItems[0] = menuLabels[0].toString();
                menuItems[1] = menuLabels[1].toString();
                menuItems[2] = menuLabels[2].toString();
                menuItems[3] = menuLabels[9].toString();
                menuItems[4] = menuLabels[5].toString();
                menuItems[5] = menuLabels[6].toString();
                menuItems[6] = menuLabels[10].toString();

                if(musicOn) {
                    StringBuffer buffer = new StringBuffer();
                    String[] items = menuItems;
                    items[4] = buffer.append(items[4]).append(":开").toString();
                } else {
                    StringBuffer buffer = new StringBuffer();
                    String[] items = menuItems;
                    items[4] = buffer.append(items[4]).append(":关").toString();
                }

            } else {
                menuItems = new String[6];
                menuItems[0] = menuLabels[0].toString();
                menuItems[1] = menuLabels[1].toString();
                menuItems[2] = menuLabels[2].toString();
                menuItems[3] = menuLabels[9].toString();
                menuItems[4] = menuLabels[6].toString();
               menuItems[5] = menuLabels[10].toString();
            }
        } else if(hasSave) {
            if(ready2) {
                menuItems = new String[6];
                menuItems[0] = menuLabels[3].toString();
                menuItems[1] = menuLabels[4].toString();
                menuItems[2] = menuLabels[5].toString();
                menuItems[3] = menuLabels[6].toString();
                menuItems[4] = menuLabels[7].toString();
                menuItems[5] = menuLabels[8].toString();
                if(musicOn) {
                    StringBuffer buffer = new StringBuffer();
                    String[] items = menuItems;
                    items[2] = buffer.append(items[2]).append(":开").toString();
                } else {
                    StringBuffer buffer = new StringBuffer();
                    String[] items = menuItems;
                    items[2] = buffer.append(items[2]).append(":关").toString();
                }

            } else {
                menuItems = new String[5];
                menuItems[0] = menuLabels[3].toString();
                menuItems[1] = menuLabels[4].toString();
                menuItems[2] = menuLabels[6].toString();
                menuItems[3] = menuLabels[7].toString();
                menuItems[4] = menuLabels[8].toString();
            }
        } else if(ready2) {
            menuItems = new String[5];
            menuItems[0] = menuLabels[4].toString();
            menuItems[1] = menuLabels[5].toString();
            menuItems[2] = menuLabels[6].toString();
            menuItems[3] = menuLabels[7].toString();
            menuItems[4] = menuLabels[8].toString();
            if(musicOn) {
                StringBuffer buffer = new StringBuffer();
                String[] items = menuItems;
                items[1] = buffer.append(items[1]).append(":开").toString();
            } else {
                StringBuffer buffer = new StringBuffer();
                String[] items = menuItems;
                items[1] = buffer.append(items[1]).append(":关").toString();
            }

        } else {
            menuItems = new String[4];
            menuItems[0] = menuLabels[4].toString();
            menuItems[1] = menuLabels[6].toString();
            menuItems[2] = menuLabels[7].toString();
            menuItems[3] = menuLabels[8].toString();
        }

    }
    private static void applyChoice() {
        menuIndex2 = (byte)handleKey(actionType);
        if (menuIndex2 != -1) {
            Player2.selectedIndex = menuIndex2;
            Player2.paused = true;
            screenId = 7;
        }

    }
    private static void tickTurn(){
        if(Player2.cursorCol == 0) {
            Player2.mapWidth--;
        } else if(Player2.cursorCol == 1) {
            Player2.mapWidth -= 2;
        } else if(Player2.cursorCol == 2) {
            Player2.cursorCol =3;
        } else if(Player2.cursorCol == 3) {
            Player2.cursorCol =2;
            Player2.mapWidth--;
        }

        if(Player2.mapWidth > 0 && actionType != 1 && actionType != 53) {
            if(actionType == 50) {
                if(Player2.cursorCol == 0) {
                    Player2.cursorCol = 2;
                } else if(Player2.cursorCol == 1) {
                    Player2.cursorCol = 0;
                }
            } else if(actionType == 56) {
                if(Player2.cursorCol <= 1) {
                    Player2.cursorCol = 1;
                } else {
                    Player2.cursorCol = 0;
                }
            }
        } else {
            Player2.gameOver =false;
            Player2.hoverPlayer = null;
            Player2.messages = null;
            Player2.cursorRow = 0;
            initStep = 0;
            nextChapter();
            actionType = 0;
            Player2.started = false;
            choice = 0;
        }
    }

    private static void refreshTurnState() {
        Player2 player = null;
        for (Enumeration e = Player2.players.elements(); e.hasMoreElements(); ) {
            Player2 unit;
            if((unit = (Player2) e.nextElement()).state != 0) {
                continue;
            }

            player = unit;
            if(!unit.alive){
                continue;
            }
            if (Player2.rangeMaxX == player.heroId){

                if (Player2.mainPlayer.bonusCount == 1) {
                    player.iconId = 1;
                } else {
                    player.iconId  = 0;
                }
            }
            else
            {
                player.iconId  = 0;
            }
        }

        if(Player2.rangeMaxX == 0)
        {
            --Player2.mapWidth;
            if(Player2.mapWidth != 0) {
                return;
            }
            Player2.hoverPlayer = null;

            Player2.rangeMinX = 0;
            Player2.rangeMaxX = 0;
            Player2.started  = false;
                screenId = 4;
        }
        else
        {
            switch(actionType) {
                case 53:
                    if(Player2.rangeMinY >= 1 && Player2.hoverPlayer != null) {
                        Player2.rangeMinX += 2;

                        if(Player2.rangeMinX >= Player2.rangeMinY) {
                            Player2.hoverPlayer = null;
                            player.iconId = 0;
                            Player2.mapWidth = 0;
                            screenId = 7;
                            Player2.started = false;
                            Player2.rangeMinX = 0;
                            Player2.rangeMaxX =0;
                        }
                        break;
                    }
                default:
                    return;

        }
        }
    }
}
