import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {
    private static byte mode = 0;
    private static int frameCount = 0;
    private static int scrollY = 0;
    private static int selectPhase;
    private static boolean canAttack = false;
    private static boolean busy = false;
    private static boolean active2 = true;
    private static byte savedRow = 0;
    private static int choice = 0;
    private static boolean blinkOn = false;
    private static boolean actionDone = false;
    private static boolean attackMode = false;
    private static boolean debug = false;
    private static int menuIndex = 0;
    private static byte currentTurnSide;
    private static int screenId = 0;
    public static short threshold = 128;
    private static byte cursorState;
    private static byte anchorTileX;
    private static byte actionState;
    private static int hoverX = 0;
    private static int hoverY = 0;
    private static int cameraX;
    private static int cameraY;
    private static int colCount;
    private static int cellWidth;
    private static String[] menuItems;
    private static byte menuIndex2 = 0;
    private static Image iconImage;
    private static Image[] unitImages;
    private static Image[] itemImages;
    private static Image cursorImage;
    public static Menu gameStage;
    public static int gameMode;
    public static boolean levelClear;
    public static boolean finished;
    public static boolean detailToggle;
    public static String[] helpText;
    public static int level;
    private static boolean[] itemEnabled;

    private static Player2 tryMove(Player2 player, int x, int y, byte skill) {
        Player2 target = Player2.findPlayerAt(x, y);
        byte skillId = skill;
        if (target == null) {
            return null;
        }
        int dx = player.posX - target.posX;
        int dy = player.posY - target.posY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int levelBonus = 0;
        byte range;
        if (skillId >= 100) {
            range = Player2.skillLevels[skillId - 100];
        } else {
            range = player.attacksPerTurn; // movement/attack range
        }

        switch (skill) {
            case 10:
                if (isSameFaction(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (player.level >= 2 && player.heroClass == 0) {
                    if (dx > 1 || dy > 1) {
                        return null;
                    }
                } else if (dx + dy > range) {
                    return null;
                }
                return target;
            case 12:
                if (isSameFaction(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 100:
                if (isOpposingFaction(player, target)) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 101:
                if (isSameFaction(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 102:
                if (isSameFaction(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 103:
                if (isOpposingFaction(player, target)) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 104:
                if (isSameFaction(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 105:
                if (isSameFaction(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (Math.abs(x - player.posX) + Math.abs(y - player.posY) > range) {
                    return null;
                }
                int dxTarget = Math.abs(x - target.posX);
                int dyTarget = Math.abs(y - target.posY);
                if (dxTarget != 0 && dyTarget != 0) {
                    return null;
                }
                return target;
            case 106:
                if (isOpposingFaction(player, target)) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 107:
                if (isSameFaction(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                return target;
            case 108:
                if (isOpposingFaction(player, target)) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 109:
                if (isOpposingFaction(player, target)) {
                    return null;
                }
                return target;
            case 110:
                if (isSameFaction(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 111:
                if (isSameFaction(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 112:
                if (isSameFaction(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 113:
                if (isOpposingFaction(player, target)) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            default:
                return null;
        }
    }

    private static int chooseAction(Player2 player) {
        boolean found = false;
        Object ignored = null;
        if (isInsideMap(player.posX - 1, player.posY) && Player2.mapData[player.posX - 1][player.posY] != -1 && Player2.mapData[player.posX - 1][player.posY] < Player2.mapData[player.posX][player.posY] || isInsideMap(player.posX + 1, player.posY) && Player2.mapData[player.posX + 1][player.posY] != -1 && Player2.mapData[player.posX + 1][player.posY] < Player2.mapData[player.posX][player.posY] || isInsideMap(player.posX, player.posY - 1) && Player2.mapData[player.posX][player.posY - 1] != -1 && Player2.mapData[player.posX][player.posY - 1] < Player2.mapData[player.posX][player.posY] || isInsideMap(player.posX, player.posY + 1) && Player2.mapData[player.posX][player.posY + 1] != -1 && Player2.mapData[player.posX][player.posY + 1] < Player2.mapData[player.posX][player.posY]) {
            return 1;
        }
        switch (player.heroClass) {
            case 0:
                if (player.level >= Player2.skillRanges[0] && player.energy >= Player2.skillLevels[0] && player.linkedPlayer.equipSlot4 > 0 && player.equipSlot5 == 0) {
                    mode = 100;
                    found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                    if (found) {
                        break;
                    }
                }

                selectPhase = 1;
                Player2 nearest;
                if ((nearest = findTarget()) != null) {
                    player.linkedPlayer = nearest;
                }
                mode = 10;
                found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                if (found || player.energy < Player2.skillLevels[13] || player.level < Player2.skillRanges[13] || player.equipSlot6 != 0 || player.equipSlot5 != 0) {
                    break;
                }

                mode = 113;
                found = tryUseSkill(player, (int) player.posX, (int) player.posY, (byte) mode);
                break;
            case 1:
                if (player.level >= Player2.skillRanges[5] && player.energy >= Player2.skillCosts[5] && canAttackInLine(player) && player.equipSlot5 == 0) {
                    mode = 105;
                    found = tryUseSkill(player, (int) frameCount, (int) scrollY, (byte) mode);
                    if (found) {
                        break;
                    }
                }

                if (player.energy >= Player2.skillCosts[4] && player.level >= Player2.skillRanges[4] && player.linkedPlayer.equipSlot1 == 0 && player.equipSlot5 == 0) {
                    mode = 104;
                    found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                    if (found) {
                        break;
                    }
                }

                mode = 12;
                found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                break;
            case 2:
                if (player.level >= Player2.skillRanges[9] && player.energy >= Player2.skillCosts[9] && findSplashTarget(player) && player.equipSlot5 == 0) {
                    mode = 109;
                    found = tryUseSkill(player, (int) frameCount, (int) scrollY, (byte) mode);
                    if (found) {
                        break;
                    }
                }

                if (player.energy >= Player2.skillCosts[6] && player.level >= Player2.skillRanges[6] && player.equipSlot5 == 0) {
                    mode = 106;
                    found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                    if (found) {
                        break;
                    }
                }

                if (player.level >= Player2.skillRanges[8] && player.energy >= Player2.skillCosts[8] && player.linkedPlayer.equipSlot5 > 0 && player.equipSlot5 == 0) {
                    mode = 108;
                    found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                    if (found) {
                        break;
                    }
                }

                if (player.level >= Player2.skillRanges[3] && player.energy >= Player2.skillCosts[3] && player.linkedPlayer.equipSlot2 < 0 && player.equipSlot5 == 0) {
                    mode = 103;
                    found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                    if (found) {
                        break;
                    }
                }

                selectPhase = 1;
                if ((nearest = findTarget()) != null) {
                    player.linkedPlayer = nearest;
                }
                mode = 10;
                found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                break;
            case 3:
                if (player.level >= Player2.skillRanges[7] && player.energy >= Player2.skillCosts[7] && findClusterTarget(player) && player.equipSlot5 == 0) {
                    mode = 107;
                    found = tryUseSkill(player, (int) frameCount, (int) scrollY, (byte) mode);
                    if (found) {
                        break;
                    }
                }

                if (player.energy >= Player2.skillCosts[2] && player.level >= Player2.skillRanges[2] && player.equipSlot5 == 0) {
                    mode = 102;
                    found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                    if (found) {
                        break;
                    }
                }

                if (player.level >= Player2.skillRanges[11] && player.energy >= Player2.skillCosts[11] && player.equipSlot5 == 0) {
                    mode = 111;
                    found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                    if (found) {
                        break;
                    }
                }

                selectPhase = 1;
                if ((nearest = findTarget()) != null) {
                    player.linkedPlayer = nearest;
                }
                mode = 10;
                found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                break;

            case 4:
                if (player.energy >= Player2.skillCosts[1] && player.level >= Player2.skillRanges[1] && player.equipSlot5 == 0) {
                    mode = 101;
                    found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                    if (found) {
                        break;
                    }
                }

                if (player.level >= Player2.skillRanges[10] && player.energy >= Player2.skillCosts[10] && player.equipSlot5 == 0) {
                    mode = 110;
                    found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                    if (found) {
                        break;
                    }
                }

                if (player.level >= Player2.skillRanges[12] && player.energy >= Player2.skillCosts[12] && player.equipSlot5 == 0) {
                    mode = 112;
                    found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                    if (found) {
                        break;
                    }
                }

                selectPhase = 1;
                if ((nearest = findTarget()) != null) {
                    player.linkedPlayer = nearest;
                }
                mode = 10;
                found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
                break;
            case 5:
                mode = 10;
                found = tryUseSkill(player, (int) player.linkedPlayer.posX, (int) player.linkedPlayer.posY, (byte) mode);
        }
        if (found) {
            player.attack = (byte)0;
            return 0;
        } else {
            return 2;
        }
    }

    private static boolean findSplashTarget(Player2 player) {
        int num4 = 0;

        for(int deltaX = -Player2.skillLevels[9]; deltaX <= Player2.skillLevels[9]; ++deltaX) {
            for(int deltaY = -Player2.skillLevels[9]; deltaY <= Player2.skillLevels[9]; ++deltaY) {
                if (Math.abs(deltaX) + Math.abs(deltaY) <= Player2.skillLevels[9]) {
                    int num3;
                    if ((num3 = countNearbyFoes(player, player.posX + deltaX, player.posY + deltaY)) > num4) {
                        num4 = num3;
                        frameCount = player.posX + deltaX;
                        scrollY = player.posY + deltaY;
                    }
                }
            }
        }

        if (num4 >= 2) {
            return true;
        } else {
            return false;
        }
    }

    private static int countNearbyFoes(Player2 player, int x, int y) {
        int count = 0;

        for(int dX = -1; dX < 2; ++dX) {
            for(int dY = -1; dY < 2; ++dY) {
                if ((dX != -1 || dY != -1) && (dX != -1 || dY != 1) && (dX != 1 || dY != 1) && (dX != 1 || dY != -1)) {
                    Player2 target;
                    if ((target = tryMove(player, x + dX, y + dY, (byte)109)) != null && target.hp < 30) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    private static boolean findClusterTarget(Player2 player) {
        int num4 = 0;

        for(int deltaX = -Player2.skillLevels[7]; deltaX <= Player2.skillLevels[7]; ++deltaX) {
            for(int deltaY = -Player2.skillLevels[7]; deltaY <= Player2.skillLevels[7]; ++deltaY) {
                int num3;
                if (Math.abs(deltaX) + Math.abs(deltaY) <= Player2.skillLevels[7] && (num3 = countAdjacentUnits(player, player.posX + deltaX, player.posY + deltaY)) > num4) {
                    num4 = num3;
                    frameCount = player.posX + deltaX;
                    scrollY = player.posY + deltaY;
                }
            }
        }

        if (num4 >= 2) {
            return true;
        } else {
            return false;
        }
    }

    private static int countAdjacentUnits(Player2 player, int x, int y) {
        int count = 0;

        for(int dX = -1; dX < 2; ++dX) {
            for(int dY = -1; dY < 2; ++dY) {
                Player2 ignored;
                if ((ignored = tryMove(player, x + dX, y + dY, (byte)107)) != null) {
                    ++count;
                }
            }
        }

        return count;
    }

    private static boolean canAttackInLine(Player2 player) {
        int direction = 0;
        if (player.posX != player.linkedPlayer.posX && player.posY != player.linkedPlayer.posY) {
            return false;
        }

        int dir = 0;
        if (player.linkedPlayer.posX < player.posX) {
            dir = 3;
            frameCount = player.posX - 1;
            scrollY = player.posY;
        } else if (player.linkedPlayer.posX > player.posX) {
            dir = 1;
            frameCount = player.posX + 1;
            scrollY = player.posY;
        } else if (player.linkedPlayer.posY < player.posY) {
            dir = 0;
            frameCount = player.posX;
            scrollY = player.posY - 1;
        } else if (player.linkedPlayer.posY > player.posY) {
            dir = 2;
            frameCount = player.posX;
            scrollY = player.posY + 1;
        }

        int lineCount;
        if ((lineCount = countLineTargets(player, dir)) >= 2) {
            return true;
        } else {
            return false;
        }
    }

    private static int countLineTargets(Player2 player, int direction) {
        int count = 0;
        int dc = 0;
        int dr = 0;

        if (direction == 0) {
            dr = -1; // up
        } else if (direction == 1) {
            dc = 1; // right
        } else if (direction == 2) {
            dr = 1; // down
        } else if (direction == 3) {
            dc = -1; // left
        }

        for(int k = 0; k <= 3; ++k) {
            Player2 target;
            if ((target = tryMove(player, player.posX + dc * k, player.posY + dr * k, (byte)105)) != null) {
                ++count;
            }
        }

        return count;
    }

    private static boolean moveTowardTarget(Player2 player) {
        byte direction = 99;
        byte startX = player.posX;
        byte startY = player.posY;
        if (player.faction != 0) {
            switch(chooseAction(player)) {
                case 0:
                    return false;
                case 1:
                    if (player.attack < 2) {
                        applyDamageMessage(player);
                        return true;
                    }
                    break;
                case 2:
                    applyDamageMessage(player);
                    return true;
                default:
            }
        }

        int leftX = startX - 1;
        byte leftY = startY;
        if (isInsideMap(leftX, leftY) && Player2.mapData[leftX][leftY] >= 0 && Player2.mapData[leftX][leftY] + 1 == Player2.mapData[startX][startY]) {
            direction = 3;
        }

        int rightX = startX + 1;
        byte rightY = startY;
        if (isInsideMap(rightX, rightY) && Player2.mapData[rightX][rightY] >= 0 && Player2.mapData[rightX][rightY] + 1 == Player2.mapData[startX][startY]) {
            direction = 1;
        }

        byte upX = startX;
        int upY = startY - 1;
        if (isInsideMap(upX, upY) && Player2.mapData[upX][upY] >= 0 && Player2.mapData[upX][upY] + 1 == Player2.mapData[startX][startY]) {
            direction = 0;
        }

        byte downX = startX;
        int downY = startY + 1;
        if (isInsideMap(downX, downY) && Player2.mapData[downX][downY] >= 0 && Player2.mapData[downX][downY] + 1 == Player2.mapData[startX][startY]) {
            direction = 2;
        }

        switch(direction) {
            case 0:
                moveStep((byte)0);
                break;
            case 1:
                moveStep((byte)1);
                break;
            case 2:
                moveStep((byte)2);
                break;
            case 3:
                moveStep((byte)3);
                break;
            case 99:
                Player2.mapData = (byte[][])null;
                return false;
        }

        return true;
    }

    private static void resetUnit(Player2 player) {
        player.attack = (byte)0;
        player.linkedPlayer = null;
        Player2.mapData = (byte[][])null;
        advanceTurn(10);
    }

    private static void updateCurrentTarget() {
        Vector players;
        if ((players = Player2.players) == null) {
            return;
        }

        int playerCount = players.size();

        for(int i = 0; i < playerCount; ++i) {
            Player2 player;
            if ((player = (Player2)players.elementAt(i)).state == 0 && player.alive && Player2.mainPlayer.posX == player.posX && Player2.mainPlayer.posY == player.posY) {
                Player2.attackerPlayer = player;
                attackMode = true;
                return;
            }
        }

        attackMode = false;
    }

    private static void addMessage(String name) {
        ActionEvent event;
        (event = new ActionEvent((byte)7, 0, 20)).tile = null;
        event.unit = new Player2((byte)1);
        event.unit.heroId = 99;
        event.unit.name = name;
        ActionEvent.queue.addElement(event);
    }

    private static void updateMenuStateA() {
        if (Player2.attackerPlayer.equipSlot4 > 0) {
            switch(menuIndex2) {
                case 0:
                    Player2.moveMinY = 0;
                    useHealItem();
                    break;
                case 1:
                default:
                    if (Player2.moveMinY == 1) {
                        Player2.moveMinY = 0;
                    }

                    Player2 ignored = Player2.findPlayerAt((int) Player2.attackerPlayer.posX, (int) Player2.attackerPlayer.posY);
                    break;
            }

            returnToMenu();
        } else {
            int unusedIndex = 0;
            int nextState;
            if (canAttack && busy) {
                nextState = menuIndex2;
            } else if (!canAttack && busy) {
                nextState = menuIndex2 + 1;
            } else if (canAttack && !busy) {
                if (menuIndex2 == 0) {
                    nextState = menuIndex2;
                } else {
                    nextState = menuIndex2 + 1;
                }
            } else {
                nextState = menuIndex2 + 2;
            }

            switch(nextState) {
                case 0:
                    Player2.moveMinY = 3;
                    Player2 player;
                    if ((player = findTarget()) != null) {
                        Player2.setActivePlayer(player);
                    }

                    returnToMenu();
                    break;
                case 1:
                    Player2.moveMinY = 2;
                    debug = true;
                    returnToMenu();
                    break;
                case 2:
                    Player2.moveMinY = 5;
                    returnToMenu();
                    break;
                case 3:
                    Player2.moveMinY = 7;
                    returnToMenu();
                    break;
                case 4:
                    Player2.moveMinY = 0;
                    useHealItem();
                    returnToMenu();
                    break;
                case 5:
                    Player2.moveMinY = 0;
                    endPlayerTurn();
                    returnToMenu();
                    break;
                case 6:
                    Player2.moveMinY = 0;
                    returnToMenu();
            }

        }
    }

    private static void updateMenuStateB() {
        int nextState = 0;
        switch(menuIndex2) {
            case 0:
                if (canAttack) {
                    nextState = 0;
                } else {
                    nextState = 1;
                }
                break;
            case 1:
                if (canAttack) {
                    nextState = 1;
                } else {
                    nextState = 2;
                }

                break;
            case 2:
                if (!canAttack) {
                    nextState = 3;
                } else {
                    nextState = 2;
                }
                break;
            case 3:
                nextState = 3;
        }

        switch(nextState) {
            case 0:
                Player2.moveMinY = 3;
                Player2 nearest;
                if ((nearest = findTarget()) != null) {
                    Player2.setActivePlayer(nearest);
                }

                returnToMenu();
                break;
            case 1:
                Player2.moveMinY = 5;
                returnToMenu();
                break;
            case 2:
                Player2.moveMinY = 7;
                returnToMenu();
                break;
            case 3:
                Player2.moveMinY = 0;
                useHealItem();
                returnToMenu();
        }

    }

    private static void handleSelection() {
        if (!active2) {
            menuIndex2 = 0;
            if (Player2.attackerPlayer.attack <= 1) {
                showBattleMenu();
            } else {
                Player2.moveMinY = 1;
                returnToMenu();
            }
        } else {
            if (!itemEnabled[menuIndex2]) {
                return;
            }

            Player2.moveMinY = 6;
            mode = (byte)findTargetIndex((int)menuIndex2, (int)Player2.attackerPlayer.heroClass, (int)Player2.attackerPlayer.level);
            returnToMenu();
        }

    }

    private static void handleMenuCancel() {
        switch(menuIndex2) {
            case 0:
                Player2.moveMinY = 8;
                returnToMenu();
                break;
            case 1:
                Player2.moveMinY = 9;
                returnToMenu();
                break;
            case 2:
                Player2.moveMinY = 10;
                returnToMenu();
        }

    }

    private static void openUseMenu() {
        if (menuItems == null) {
            Player2.moveMinY = 7;
            returnToMenu();
        } else {
            currentTurnSide = menuIndex2;
            menuIndex2 = 0;
            menuItems = new String[2];
            menuItems[0] = "\u4f7f\u7528";
            menuItems[1] = "\u53d6\u6d88";
            openPanel(-1, -1, -1, -1, menuItems, (String[])null, -1, -1, -1, -1, (String[])null);
            updateCommands();
            screenId = 58;
        }

    }

    private static boolean openEquipMenu() {
        int equippedCount = 0;

        for(int slot = 0; slot < 3; ++slot) {
            if (Player2.equippedItems[Player2.attackerPlayer.heroId - 1][slot] != 0) {
                ++equippedCount;
            }
        }

        if (equippedCount != 0 && menuIndex2 < equippedCount || canEquip(Player2.attackerPlayer.heroClass, menuIndex2 - equippedCount)) {
            menuItems = new String[2];
            if (equippedCount != 0 && menuIndex2 < equippedCount) {
                menuItems[0] = "\u5378\u4e0b";
            } else {
                menuItems[0] = "\u88c5\u5907";
            }

            menuItems[1] = "\u53d6\u6d88";
            currentTurnSide = menuIndex2;
            menuIndex2 = 0;
            openPanel(-1, -1, -1, -1, menuItems, (String[])null, -1, -1, -1, -1, (String[])null);
            updateCommands();
            return true;
        } else {
            menuIndex2 = 0;
            return false;
        }
    }

    private static boolean canEquip(int heroClass, int slotIndex) {
        int count = 0;
        int index = 0;
        int row = 0;

        for(int r = 0; r < 25; ++r) {
            byte present;
            if ((present = Player2.equipStats[r][0]) != 0 && Player2.gridState[r] > 0) {
                if (slotIndex == count) {
                    row = r;
                    break;
                }

                ++count;
            }
        }

        if (Player2.equipStats[row][1] == 0) {
            return true;
        } else if (Player2.equipStats[row][1] == 1) {
            if (heroClass != 0 && heroClass != 4 && heroClass != 5) {
                return false;
            } else {
                return true;
            }
        } else if (Player2.equipStats[row][1] == 2) {
            if (heroClass != 2 && heroClass != 3) {
                return false;
            } else {
                return true;
            }
        } else if (Player2.equipStats[row][1] == 3) {
            if (heroClass == 1) {
                return true;
            } else {
                return false;
            }
        } else if (Player2.equipStats[row][1] == 4) {
            if (heroClass == 4) {
                return true;
            } else {
                return false;
            }
        } else if (Player2.equipStats[row][1] == 5) {
            if (heroClass != 2 && heroClass != 3) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
