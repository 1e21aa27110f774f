import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {
  private static Thread gameThread = null;
  private static boolean running = true;
  private static byte selectedSkill = 0;
  private static byte prevX = 0;
  private static byte prevY = 0;
  private static int turnOutcome = 0;
  private static boolean cursorOnUnit = false;
  private static byte menuPage = 0;
  private static byte scrollSpeed = 8;
  private static boolean cursorMoved = true;
  private static boolean actionDone = false;
  private static boolean playerCanAct = false;
  private static boolean moveBlocked = false;
  private static int lineSpacing = 24;
  private static int scrollOffset = 0;
  private static byte stageIndex;
  private static int gameState = 0;
  private static int heldKey = 0;
  private static long keyRepeatTime = System.currentTimeMillis() + 3600000L;
  private static int pressedKey = 0;
  private static Command leftCommand = null;
  private static Command rightCommand = null;
  public static short height = 128;
  private static short hCenter;
  private static short vCenter;
  private static byte cameraX;
  private static byte cameraY;
  private static byte cursorFrame;
  private static int scrollX = 0;
  private static int scrollY = 0;
  private static int mapPixelWidth;
  private static int mapPixelHeight;
  private static byte animFrame;
  private static String[] menuItems;
  private static int frameCounter;
  private static byte menuCursor = 0;
  private static boolean menuOpen = false;
  private static Image panelImage;
  private static byte[][] tileMap;
  private static byte endingStep;
  private static byte endState;
  private static byte aiTurn;
  public static GameData gameData;
  public static int turnCount;
  public static boolean soundOn;
  public static boolean paused;
  public static String[] helpText;
  public static int selectedOption;

  private static void updateBattle() {
    processEvents(Unit.units, BattleEvent.queue);
    if (isBusy()) {
      return;
    }
    if (Unit.eventActive) {
      if (Unit.eventLineCount > 0) {
        gameState = 21;
        menuItems = Unit.eventLines;
        showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        return;
      }
      gameState = 22;
      return;
    }
    turnOutcome = checkTurnOutcome();
    if (gameState == 7) {
      if (turnOutcome <= 1) {
        endingStep = 0;
        startVictory();
      }
      return;
    }
    if (turnOutcome <= 2 || turnOutcome != 3) {
      updateCursorHover();
      if (Unit.actionState == 0) {
        if (checkBattleEnd()) {
          return;
        }
        if (aiTurn != 0) {
          runAiUnit();
          return;
        }
        if (actionDone && Unit.levelUpId == 0) {
          waitFrames(0);
          actionDone = false;
          return;
        }
        if (cursorMoved) {
          updateCursorInfo();
          cursorMoved = false;
        }
      } else {
        if (Unit.actionState == 1) {
          updateMoveRange();
          return;
        }
        if (Unit.actionState == 2) {
          if (pressedKey == 2 || pressedKey == 35) {
            Unit.actionState = 1;
            menuCursor = 0;
            Unit.focusOn(Unit.selected.tileX, Unit.selected.tileY);
            return;
          }
        } else {
          if (Unit.actionState == 3) {
            updateTargeting();
            return;
          }
          if (Unit.actionState == 4) {
            if (isMoveFinished()) {
              finishMove();
            }
            return;
          }
          if (Unit.actionState == 5) {
            updateActionMenu();
            return;
          }
          if (Unit.actionState == 6) {
            if (pressedKey == 2 || pressedKey == 35) {
              gameState = 53;
              menuCursor = 0;
              clearSkillRange();
              Unit.focusOn(Unit.selected.tileX, Unit.selected.tileY);
              return;
            }
          } else {
            if (Unit.actionState == 7) {
              updateSkillMenu();
              return;
            }
            if (Unit.actionState == 8) {
              updateItemMenu();
              return;
            }
            if (Unit.actionState == 9) {
              gameState = 56;
              updateUnitInfo();
              return;
            }
            if (Unit.actionState == 10) {
              updateConfirm();
              return;
            }
          }
        }
      }
      processLevelUp();
      int repeatKey = heldKey;
      int activeKey = pressedKey;
      // A held key repeats once its delay has passed
      if (repeatKey != 0 && System.currentTimeMillis() > keyRepeatTime) {
        activeKey = repeatKey;
      }
      // Number keys 2, 4, 6 and 8 move the cursor
      switch (activeKey) {
        case 50:
          if (inBounds(Unit.cursor.tileX, Unit.cursor.tileY - 1)) {
            BattleEvent event = new BattleEvent((byte) 6, 0, Unit.cursor, (byte) 0, 1, 2);
            BattleEvent.queue.addElement(event);
            cursorMoved = true;
          }
          break;
        case 52:
          if (inBounds(Unit.cursor.tileX - 1, Unit.cursor.tileY)) {
            BattleEvent event = new BattleEvent((byte) 6, 0, Unit.cursor, (byte) 3, 1, 2);
            BattleEvent.queue.addElement(event);
            cursorMoved = true;
          }
          break;
        case 54:
          if (inBounds(Unit.cursor.tileX + 1, Unit.cursor.tileY)) {
            BattleEvent event = new BattleEvent((byte) 6, 0, Unit.cursor, (byte) 1, 1, 2);
            BattleEvent.queue.addElement(event);
            cursorMoved = true;
          }
          break;
        case 56:
          if (inBounds(Unit.cursor.tileX, Unit.cursor.tileY + 1)) {
            BattleEvent event = new BattleEvent((byte) 6, 0, Unit.cursor, (byte) 2, 1, 2);
            BattleEvent.queue.addElement(event);
            cursorMoved = true;
          }
          break;
        default:
          break;
      }
      switch (pressedKey) {
        case 1:
          if (Unit.actionState != 0) {
            return;
          }
          menuOpen = true;
          menuCursor = 0;
          gameState = 6;
          preparePauseMenu();
          showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
          return;
        case 35:
          if (Unit.actionState != 0) {
            return;
          }
          waitFrames(0);
          return;
        case 53:
          if (Unit.selected != null && playerCanAct) {
            if (Unit.selected.side != 0) {
              showMessage("\u975e\u73a9\u5bb6\u64cd\u4f5c\u4eba\u7269");
              waitFrames(10);
              return;
            }
            if (Unit.selected.actionPoints < 1) {
              showMessage(new StringBuffer().append(Unit.nameOf(Unit.selected.id)).append("\u884c\u52a8\u5b8c\u6bd5").toString());
              waitFrames(10);
              Unit.actionState = 0;
              return;
            }
            if (Unit.actionState == 0) {
              Unit.actionState = 1;
              return;
            }
            if (Unit.actionState == 2) {
              if (Unit.moveGrid[Unit.cursor.tileX][Unit.cursor.tileY] < 0) {
                moveBlocked = true;
                showMessage("\u65e0\u6cd5\u79fb\u52a8\u5230\u8be5\u5904");
                return;
              }
              Unit.actionState = 4;
              prevX = Unit.selected.tileX;
              prevY = Unit.selected.tileY;
              Unit.selected.target = Unit.cursor;
              buildPath(Unit.selected, Unit.selected.target.tileX, Unit.selected.target.tileY);
              return;
            }
            if (Unit.actionState == 6) {
              if (useSkill(Unit.selected, Unit.cursor.tileX, Unit.cursor.tileY, selectedSkill)) {
                Unit.actionState = 0;
                clearSkillRange();
                actionDone = true;
                Unit.selected.actionPoints = 0;
                faceTarget(Unit.selected);
                return;
              }
              showMessage("\u65e0\u6cd5\u5bf9\u6b64\u76ee\u6807\u65bd\u52a0\u8be5\u6280\u80fd");
            }
            break;
          }
          return;
        default:
          break;
      }
      return;
    }
  }

  private static void processLevelUp() {
    if (Unit.levelUpId != 0) {
      Unit unit = Unit.findById(Unit.levelUpId);
      int leveled = 0;
      if (unit != null && unit.hp > 0) {
        if (unit.level < (byte) (Unit.experience[Unit.levelUpId - 1] / 10)) {
          unit.level++;
          unit.maxMp += 3;
          unit.maxHp += 5;
          unit.power += 2;
          if (unit.poisonTurns <= 1) {
            unit.poisonTurns = 0;
          }
          if (unit.sealTurns <= 1) {
            unit.sealTurns = 0;
          }
          if (unit.curseTurns >= 1) {
            unit.curseTurns = 0;
          }
          unit.mp = unit.maxMp;
          unit.hp = unit.maxHp;
          leveled = 1;
        }
        if (leveled == 1) {
          BattleEvent event = new BattleEvent((byte) 26, 0, 0);
          event.actor = unit;
          BattleEvent.queue.addElement(event);
        }
        Unit.levelUpId = 0;
        return;
      }
      Unit.levelUpId = 0;
      return;
    }
  }

  private static boolean checkBattleEnd() {
    int enemiesGone = 1;
    int leaderDown = 1;
    Enumeration enumeration = Unit.units.elements();
    while (enumeration.hasMoreElements()) {
      Unit unit;
      if ((unit = (Unit) enumeration.nextElement()).state != 0) {
        continue;
      }
      Unit current = unit;
      if (unit.id == 1 && current.hp > 0) {
        leaderDown = 0;
      }
      if (current.side == 1 && current.hp > 0) {
        enemiesGone = 0;
      }
      if (enemiesGone == 0 && leaderDown == 0) {
        break;
      }
    }
    if (leaderDown != 0) {
      stopBattle();
      endState = 4;
      Unit.battleResult = 4;
      gameState = 11;
      return true;
    }
    if (enemiesGone != 0) {
      stopBattle();
      startVictory();
      return true;
    }
    return false;
  }

  private static void updateCursorHover() {
    cursorOnUnit = false;
    Enumeration enumeration = Unit.units.elements();
    while (enumeration.hasMoreElements()) {
      Unit unit;
      if ((unit = (Unit) enumeration.nextElement()).state != 0 || !unit.deployed) {
        continue;
      }
      unit.blinkTimer = 0;
      if (!cursorOnUnit && unit.tileX == Unit.cursor.tileX && unit.tileY == Unit.cursor.tileY) {
        cursorOnUnit = true;
        return;
      }
    }
  }

  private static boolean inBounds(int x, int y) {
    if (x >= 0 && y >= 0) {
      if (x >= tileMap[0].length) {
        return false;
      }
      if (y >= tileMap.length) {
        return false;
      }
      return true;
    }
    return false;
  }

  private static void buildPath(Unit unit, int targetX, int targetY) {
    int range = unit.actionPoints >> 1;
    if (Unit.moveGrid == null) {
      Unit.moveGrid = new byte[tileMap[0].length][tileMap.length];
    }
    for (int x = 0; x < tileMap[0].length; x++) {
      for (int y = 0; y < tileMap.length; y++) {
        Unit.moveGrid[x][y] = -1;
      }
    }
    floodMoveRange(unit, unit.tileX, unit.tileY, range, unit.direction);
    byte remaining = Unit.moveGrid[targetX][targetY];
    if (aiTurn == 0 && remaining == -1) {
      return;
    }
    // An unreachable target is replaced by the nearest reachable tile
    if (remaining == -1) {
      int nearestX = 0;
      int nearestY = 0;
      int bestDistance = 99;
      for (int x = 0; x < Unit.moveGrid.length; x++) {
        for (int y = 0; y < Unit.moveGrid[0].length; y++) {
          if (Unit.moveGrid[x][y] > -1) {
            int dx = Math.abs(x - targetX);
            int dy = Math.abs(y - targetY);
            if (dx + dy < bestDistance) {
              bestDistance = dx + dy;
              nearestX = x;
              nearestY = y;
            }
          }
        }
      }
      targetX = nearestX;
      targetY = nearestY;
      remaining = Unit.moveGrid[nearestX][nearestY];
    }
    // Walk back from the target; tiles 8-12 and 30-31 block some directions, job 5 ignores them
    int[][] path = new int[range - remaining][2];
    int pathX = targetX;
    int pathY = targetY;
    for (int step = 0; step <= range - remaining; step++) {
      int fromX = pathX;
      int fromY = pathY;
      pathX = fromX - 1;
      pathY = fromY;
      if (inBounds(pathX, pathY) && Unit.moveGrid[pathX][pathY] == remaining + step + 1) {
        if (unit.job == 5) {
          path[step][0] = pathX;
          path[step][1] = pathY;
          continue;
        }
        if (tileMap[fromY][fromX] != 8 && tileMap[fromY][fromX] != 11 && tileMap[pathY][pathX] != 10 && tileMap[pathY][pathX] != 12) {
          path[step][0] = pathX;
          path[step][1] = pathY;
          continue;
        }
      }
      pathX = fromX + 1;
      pathY = fromY;
      if (inBounds(pathX, pathY) && Unit.moveGrid[pathX][pathY] == remaining + step + 1) {
        if (unit.job == 5) {
          path[step][0] = pathX;
          path[step][1] = pathY;
          continue;
        }
        if (tileMap[fromY][fromX] != 10 && tileMap[fromY][fromX] != 12 && tileMap[pathY][pathX] != 8 && tileMap[pathY][pathX] != 11) {
          path[step][0] = pathX;
          path[step][1] = pathY;
          continue;
        }
      }
      pathX = fromX;
      pathY = fromY - 1;
      if (inBounds(pathX, pathY) && Unit.moveGrid[pathX][pathY] == remaining + step + 1) {
        if (unit.job == 5) {
          path[step][0] = pathX;
          path[step][1] = pathY;
          continue;
        }
        if (tileMap[fromY][fromX] != 8 && tileMap[fromY][fromX] != 9 && tileMap[fromY][fromX] != 10 && tileMap[fromY][fromX] != 30 && tileMap[fromY][fromX] != 31
            && tileMap[pathY][pathX] != 30 && tileMap[pathY][pathX] != 31) {
          path[step][0] = pathX;
          path[step][1] = pathY;
          continue;
        }
      }
      pathX = fromX;
      pathY = fromY + 1;
      if (inBounds(pathX, pathY) && Unit.moveGrid[pathX][pathY] == remaining + step + 1) {
        if (unit.job == 5) {
          path[step][0] = pathX;
          path[step][1] = pathY;
        } else if (tileMap[fromY][fromX] != 30 && tileMap[fromY][fromX] != 31 && tileMap[pathY][pathX] != 8 && tileMap[pathY][pathX] != 9
            && tileMap[pathY][pathX] != 10 && tileMap[pathY][pathX] != 30 && tileMap[pathY][pathX] != 31) {
          path[step][0] = pathX;
          path[step][1] = pathY;
        }
      }
    }
    for (int x = 0; x < tileMap[0].length; x++) {
      for (int y = 0; y < tileMap.length; y++) {
        Unit.moveGrid[x][y] = -1;
      }
    }
    for (int step = 0; step < path.length; step++) {
      Unit.moveGrid[path[step][0]][path[step][1]] = (byte) (remaining + step + 1);
    }
    Unit.moveGrid[targetX][targetY] = (byte) remaining;
  }

  private static void runAiUnit() {
    Unit unit = Unit.selected;
    BattleEvent event = new BattleEvent((byte) 4, 0, 0);
    event.subject = Unit.selected;
    BattleEvent.queue.addElement(event);
    if (unit.actionPoints >= 1 && unit.ailmentTurns <= 0) {
      if (unit.target == null) {
        restAndEnd(unit);
        return;
      }
      if (Unit.moveGrid == null) {
        buildPath(unit, unit.target.tileX, unit.target.tileY);
        return;
      }
      if (advanceAlongPath(unit)) {
        return;
      }
      if (faceTarget(unit)) {
        return;
      }
      return;
    }
    endUnitAction(unit);
  }

  private static void recomputePath(Unit unit) {
    if (aiTurn == 0) {
      return;
    }
    Unit.moveGrid = (byte[][]) null;
    buildPath(unit, unit.target.tileX, unit.target.tileY);
  }

  private static boolean faceTarget(Unit unit) {
    byte x = unit.tileX;
    byte y = unit.tileY;
    byte targetX = unit.target.tileX;
    byte targetY = unit.target.tileY;
    if (y > targetY) {
      unit.direction = 0;
    } else if (y < targetY) {
      unit.direction = 2;
    } else if (x > targetX) {
      unit.direction = 3;
    } else if (x < targetX) {
      unit.direction = 1;
    }
    return false;
  }

  private static void restAndEnd(Unit unit) {
    if (unit.mp < unit.maxMp) {
      if (unit.mp + 4 > unit.maxMp) {
        unit.mp = unit.maxMp;
      } else {
        unit.mp += 4;
      }
      showMessage(new StringBuffer().append(Unit.nameOf(unit.id)).append(" \u6cd5+4").toString());
    }
    endUnitAction(unit);
  }

  private static Unit findTarget(Unit unit) {
    Unit found = null;
    int unusedCount = 0;
    int bestDistance = 9999;
    int unusedX = 0;
    int unusedY = 0;
    int unusedIndex = 0;
    // Skill 6: help a weakened ally nearby
    if (unit.job == Unit.skillJob[6] && unit.level >= Unit.skillLevel[6] && unit.mp >= Unit.skillCost[6]) {
      Enumeration enumeration = Unit.units.elements();
      while (enumeration.hasMoreElements()) {
        Unit other;
        if ((other = (Unit) enumeration.nextElement()).state != 0 || !other.deployed) {
          continue;
        }
        Unit candidate = other;
        if (!areAllies(other, unit)) {
          continue;
        }
        int dx;
        int distance = (dx = Math.abs(unit.tileX - candidate.tileX)) + Math.abs(unit.tileY - candidate.tileY);
        if (candidate.hp < 20 && distance <= 5) {
          found = candidate;
          break;
        }
      }
      if (found != null) {
        return found;
      }
    }
    // Skill 0: help an afflicted ally nearby
    if (unit.job == Unit.skillJob[0] && unit.level >= Unit.skillLevel[0] && unit.mp >= Unit.skillCost[0]) {
      Enumeration enumeration = Unit.units.elements();
      while (enumeration.hasMoreElements()) {
        Unit other;
        if ((other = (Unit) enumeration.nextElement()).state != 0 || !other.deployed) {
          continue;
        }
        Unit candidate = other;
        if (!areAllies(other, unit)) {
          continue;
        }
        int dx;
        int distance = (dx = Math.abs(unit.tileX - candidate.tileX)) + Math.abs(unit.tileY - candidate.tileY);
        if (candidate.ailmentTurns > 0 && distance <= 5) {
          found = candidate;
          break;
        }
      }
      if (found != null) {
        return found;
      }
    }
    // Otherwise the closest living enemy within ten tiles
    Enumeration enumeration = Unit.units.elements();
    while (enumeration.hasMoreElements()) {
      Unit other;
      if ((other = (Unit) enumeration.nextElement()).state != 0 || !other.deployed) {
        continue;
      }
      Unit candidate = other;
      if (areEnemies(other, unit)) {
        int dx;
        int distance = (dx = Math.abs(unit.tileX - candidate.tileX)) + Math.abs(unit.tileY - candidate.tileY);
        if (candidate.hp > 0 && distance <= 10 && distance < bestDistance) {
          bestDistance = distance;
          found = candidate;
        }
      }
    }
    return found;
  }

  private static boolean useSkill(Unit user, int x, int y, byte skill) {
    int unusedHits = 0;
    byte skillId = skill;
    int unusedCount = 0;
    byte range;
    if (skillId >= 100) {
      range = Unit.skillRange[skillId - 100];
    } else {
      range = user.attackRange;
    }
    // Skill 107 hits a 3x3 area, 109 a plus shape and 105 a line of three tiles
    if (skill == 107) {
      if (Math.abs(x - user.tileX) + Math.abs(y - user.tileY) > range) {
        return false;
      }
      for (int offX = -1; offX <= 1; offX++) {
        int offY = -1;
        while (offY <= 1) {
          Unit hit;
          if ((hit = unitAt(user, x + offX, y + offY, skill)) == null) {
            offY++;
            continue;
          }
          BattleEvent event = new BattleEvent(skill, 0, 0);
          event.actor = Unit.selected;
          event.targetX = x - 1;
          event.targetY = y - 1;
          event.actor.target = hit;
          BattleEvent.queue.addElement(event);
          return true;
        }
      }
    } else if (skill == 109) {
      if (Math.abs(x - user.tileX) + Math.abs(y - user.tileY) > range) {
        return false;
      }
      for (int offX = -1; offX <= 1; offX++) {
        int offY = -1;
        while (offY <= 1) {
          Unit hit;
          if (Math.abs(offX) + Math.abs(offY) > 1 || (hit = unitAt(user, x + offX, y + offY, skill)) == null) {
            offY++;
            continue;
          }
          BattleEvent event = new BattleEvent(skill, 0, 0);
          event.actor = Unit.selected;
          event.targetX = x - 1;
          event.targetY = y - 1;
          event.actor.target = hit;
          BattleEvent.queue.addElement(event);
          return true;
        }
      }
    } else {
      if (skill != 105) {
        Unit hit;
        if ((hit = unitAt(user, x, y, skill)) == null) {
          return false;
        }
        BattleEvent event = new BattleEvent(skill, 0, 0);
        event.actor = Unit.selected;
        event.actor.target = hit;
        BattleEvent.queue.addElement(event);
        // A healthy target strikes back after a plain attack
        if (hit.ailmentTurns == 0 && (skill == 10 || skill == 12)) {
          int counter;
          if (hit.job != 1) {
            counter = 10;
          } else {
            counter = 12;
          }
          Unit counterTarget;
          if ((counterTarget = unitAt(hit, user.tileX, user.tileY, (byte) counter)) == null) {
            return true;
          }
          BattleEvent counterEvent = new BattleEvent((byte) counter, 12, 0);
          counterEvent.actor = hit;
          counterEvent.actor.target = counterTarget;
          BattleEvent.queue.addElement(counterEvent);
        }
        return true;
      }
      int direction;
      if (x < user.tileX) {
        direction = 3;
      } else if (x > user.tileX) {
        direction = 1;
      } else if (y < user.tileY) {
        direction = 0;
      } else {
        direction = 2;
      }
      user.direction = (byte) direction;
      int offX = 0;
      int offY = 0;
      for (int step = 0; step < 3; step++) {
        Unit hit = unitAt(user, x + offX, y + offY, skill);
        switch (direction) {
          case 0:
            offX = 0;
            offY--;
            break;
          case 1:
            offX++;
            offY = 0;
            break;
          case 2:
            offX = 0;
            offY++;
            break;
          case 3:
            offX--;
            offY = 0;
            break;
          default:
            break;
        }
        if (hit != null) {
          BattleEvent event = new BattleEvent(skill, 0, 0);
          event.actor = Unit.selected;
          event.actor.target = hit;
          BattleEvent.queue.addElement(event);
          return true;
        }
      }
    }
    return false;
  }

  // Side 1 is hostile to sides 0 and 2; sides 3 and up take no part
  private static boolean areEnemies(Unit first, Unit second) {
    if (first.side < 3 && second.side < 3) {
      if (first.side != 1 && second.side == 1) {
        return true;
      }
      if (first.side == 1 && second.side != 1) {
        return true;
      }
      return false;
    }
    return false;
  }

  private static boolean areAllies(Unit first, Unit second) {
    if (first.side < 3 && second.side < 3) {
      if (first.side == 1 && second.side == 1) {
        return true;
      }
      if (first.side != 1 && second.side != 1) {
        return true;
      }
      return false;
    }
    return false;
  }
}
