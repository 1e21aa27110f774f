import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {
    private static boolean musicOn = true;
    private static byte mode = 0;
    private static int selectPhase;
    private static boolean canAttack = false;
    private static int screenId = 0;
    public static short screenWidth = 128;
    public static short screenHeight = 128;
    private static short halfWidth;
    private static Font font = Font.getDefaultFont();
    public static int lineHeight = font.getHeight() + 2;
    private static Image cursorImage;
    private static Image cursorRaised;
    private static Image gridMarker;
    private static Image attackBox;
    private static Image buttonImage;
    private static Image[] badgeImages;
    private static Image iconImage2;
    private static Image[] attackImages;
    private static Image titleImage;
    private static Image arrowHeadLeft;
    private static Image arrowHeadRight;
    private static byte[][] tileMap;
    public static String[] helpText;
    public static int battleTurn;
    private static int itemCount;
    private static int[] itemHeights;
    private static int[] itemOffsets;
    private static String[][] dialogLines;
    private static byte[] dialogBytes;
    private static int dialogPage;
    private static int dialogLine;
    private static int textWidth;
    private static int textY;
    private static int textStartX;
    private static int textPos;
    private static String[][] choiceLines;
    private static int choiceWidth;
    private static int choiceTop;
    private static int barGap;
    private static int barY;
    private static int detailScroll;
    private static int detailScrollMax;
    private static int fadeTarget;
    private static boolean[] itemEnabled;
    private static Player music;
    private static InputStream midiStream;

    private static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outline) {
        if (s == null || "".equals(s)) {
            return;
        }
        g.setColor(outline);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(color);
        g.drawString(s, x, y, 20);
    }

    private static void drawRange(Graphics g) {
        Player2 p = Player2.attackerPlayer;
        g.setColor(238, 81, 63);
        if (mode == 105) {
            g.fillRect((p.posX - 1) << 4, p.posY << 4, 16, 16);
            g.fillRect((p.posX + 1) << 4, p.posY << 4, 16, 16);
            g.fillRect(p.posX << 4, (p.posY - 1) << 4, 16, 16);
            g.fillRect(p.posX << 4, (p.posY + 1) << 4, 16, 16);
            g.fillRect((p.posX - 2) << 4, p.posY << 4, 16, 16);
            g.fillRect((p.posX + 2) << 4, p.posY << 4, 16, 16);
            g.fillRect(p.posX << 4, (p.posY - 2) << 4, 16, 16);
            g.fillRect(p.posX << 4, (p.posY + 2) << 4, 16, 16);
            g.fillRect((p.posX - 3) << 4, p.posY << 4, 16, 16);
            g.fillRect((p.posX + 3) << 4, p.posY << 4, 16, 16);
            g.fillRect(p.posX << 4, (p.posY - 3) << 4, 16, 16);
            g.fillRect(p.posX << 4, (p.posY + 3) << 4, 16, 16);
            if (p.posX > Player2.mainPlayer.posX && p.posX - 3 <= Player2.mainPlayer.posX && p.posY == Player2.mainPlayer.posY) {
                g.drawImage(gridMarker, (p.posX - 1) << 4, p.posY << 4, 20);
                g.drawImage(gridMarker, (p.posX - 2) << 4, p.posY << 4, 20);
                g.drawImage(gridMarker, (p.posX - 3) << 4, p.posY << 4, 20);
                return;
            }
            if (p.posX < Player2.mainPlayer.posX && p.posX + 3 >= Player2.mainPlayer.posX && p.posY == Player2.mainPlayer.posY) {
                g.drawImage(gridMarker, (p.posX + 1) << 4, p.posY << 4, 20);
                g.drawImage(gridMarker, (p.posX + 2) << 4, p.posY << 4, 20);
                g.drawImage(gridMarker, (p.posX + 3) << 4, p.posY << 4, 20);
                return;
            }
            if (p.posY > Player2.mainPlayer.posY && p.posY - 3 <= Player2.mainPlayer.posY && p.posX == Player2.mainPlayer.posX) {
                g.drawImage(gridMarker, p.posX << 4, (p.posY - 1) << 4, 20);
                g.drawImage(gridMarker, p.posX << 4, (p.posY - 2) << 4, 20);
                g.drawImage(gridMarker, p.posX << 4, (p.posY - 3) << 4, 20);
                return;
            }
            if (p.posY < Player2.mainPlayer.posY && p.posY + 3 >= Player2.mainPlayer.posY && p.posX == Player2.mainPlayer.posX) {
                g.drawImage(gridMarker, p.posX << 4, (p.posY + 1) << 4, 20);
                g.drawImage(gridMarker, p.posX << 4, (p.posY + 2) << 4, 20);
                g.drawImage(gridMarker, p.posX << 4, (p.posY + 3) << 4, 20);
                return;
            }
            return;
        }
        int range = mode >= 100 ? Player2.skillLevels[mode - 100] : p.attacksPerTurn;
        for (int i = -range; i <= range; i++) {
            for (int j = -range; j <= range; j++) {
                if (mode == 10 && p.heroClass == 0 && p.level >= 2) {
                    if (Math.abs(i) <= 1 && Math.abs(j) <= 1) {
                        g.fillRect((p.posX + i) << 4, (p.posY + j) << 4, 16, 16);
                    }
                } else if (Math.abs(i) + Math.abs(j) <= range) {
                    g.fillRect((p.posX + i) << 4, (p.posY + j) << 4, 16, 16);
                }
            }
        }
        if (Math.abs(Player2.mainPlayer.posX - p.posX) + Math.abs(Player2.mainPlayer.posY - p.posY) <= range) {
            g.drawImage(gridMarker, Player2.mainPlayer.posX << 4, Player2.mainPlayer.posY << 4, 20);
            if (mode == 109) {
                g.drawImage(gridMarker, (Player2.mainPlayer.posX - 1) << 4, Player2.mainPlayer.posY << 4, 20);
                g.drawImage(gridMarker, (Player2.mainPlayer.posX + 1) << 4, Player2.mainPlayer.posY << 4, 20);
                g.drawImage(gridMarker, Player2.mainPlayer.posX << 4, (Player2.mainPlayer.posY - 1) << 4, 20);
                g.drawImage(gridMarker, Player2.mainPlayer.posX << 4, (Player2.mainPlayer.posY + 1) << 4, 20);
                g.drawImage(gridMarker, Player2.mainPlayer.posX << 4, Player2.mainPlayer.posY << 4, 20);
            } else if (mode == 107) {
                for (int cx = -1; cx < 2; cx++) {
                    for (int cy = -1; cy < 2; cy++) {
                        g.drawImage(gridMarker, (Player2.mainPlayer.posX + cx) << 4, (Player2.mainPlayer.posY + cy) << 4, 20);
                    }
                }
            }
        }
    }

    // Returns the selectPhase-th reachable target around the attacker, or the first one found.
    private static Player2 findTarget() {
        Player2 tmp = Player2.attackerPlayer;
        Player2 target = null;
        Player2 target2 = null;
        int found = 0;
        if (Player2.attackerPlayer.heroClass != 1) {
            mode = (byte) 10;
        } else {
            mode = (byte) 12;
        }
        search:
        for (int x = -3; x <= 4; x++) {
            for (int y = -3; y <= 4; y++) {
                target2 = tryMove(tmp, tmp.posX + x, tmp.posY + y, mode);
                if (target2 != null) {
                    found++;
                    if (found == 1) {
                        target = target2;
                    }
                    if (found == selectPhase) {
                        target = target2;
                        break search;
                    }
                }
            }
        }
        if (selectPhase != found) {
            selectPhase = 1;
        }
        if (found != 0) {
            canAttack = true;
        } else {
            canAttack = false;
        }
        return target;
    }

    private static void markReach(Player2 tmp, int x, int y, int d, byte from) {
        if (d < 0) {
            return;
        }
        Player2.mapData[x][y] = (byte) d;
        if (canMoveTo(x, y - 1, (byte) 0) && Player2.mapData[x][y - 1] < d) {
            markReach(tmp, x, y - 1, d - 1, (byte) 0);
        }
        if (canMoveTo(x + 1, y, (byte) 1) && Player2.mapData[x + 1][y] < d) {
            markReach(tmp, x + 1, y, d - 1, (byte) 1);
        }
        if (canMoveTo(x, y + 1, (byte) 2) && Player2.mapData[x][y + 1] < d) {
            markReach(tmp, x, y + 1, d - 1, (byte) 2);
        }
        if (canMoveTo(x - 1, y, (byte) 3) && Player2.mapData[x - 1][y] < d) {
            markReach(tmp, x - 1, y, d - 1, (byte) 3);
        }
    }

    // Breaks the text into lines no wider than maxWidth pixels.
    private static String[] wrapText(String t, Font font2, int maxWidth) {
        if (t == null || font2 == null) {
            return null;
        }
        int width = 0;
        int r = 0;
        int k = 0;
        StringBuffer s0 = new StringBuffer(t);
        char[] s = t.toCharArray();
        for (char c : s) {
            if (c == '\n') {
                r++;
                width = 0;
            } else {
                int width2 = width + font2.charWidth(c) + 1;
                width = width2;
                if (width2 > maxWidth) {
                    s0 = s0.insert(k, '\n');
                    r++;
                    k++;
                    width = font2.charWidth(c) + 1;
                }
            }
            k++;
        }
        int r2 = r + 1;
        return splitText(s0.append('\n').toString(), '\n', r2);
    }

    private static String[] splitText(String t, char sep, int r) {
        String[] strings = new String[r];
        for (int i = 0; i < strings.length; i++) {
            int k = t.indexOf(sep);
            if (k == -1) {
                strings[i] = t;
                return strings;
            }
            strings[i] = t.substring(0, k);
            t = t.substring(k + 1);
        }
        return strings;
    }

    private static boolean removeAllPending(Vector vec, Vector from) {
        if (from.isEmpty()) {
            return false;
        }
        Enumeration e = from.elements();
        while (e.hasMoreElements()) {
            ActionEvent se = (ActionEvent) e.nextElement();
            if (se.delay < 10000) {
                ActionEvent.dispatch(se);
            }
        }
        removeAllFrom(ActionEvent.queue, ActionEvent.finished);
        ActionEvent.finished.removeAllElements();
        return true;
    }

    private static void removeAllFrom(Vector vec, Vector from) {
        Enumeration e = from.elements();
        while (e.hasMoreElements()) {
            vec.removeElement(e.nextElement());
        }
    }

    private static void resetPanel() {
        itemCount = 0;
        itemHeights = null;
        itemOffsets = null;
        dialogLines = (String[][]) null;
        dialogBytes = null;
        dialogPage = 0;
        dialogLine = 0;
        textWidth = halfWidth;
        textStartX = screenWidth - textWidth >> 1;
        choiceLines = (String[][]) null;
        choiceWidth = halfWidth - 4;
        choiceTop = screenHeight / 3;
        barGap = 2;
        barY = screenHeight - choiceTop - barGap;
        detailScroll = 0;
        detailScrollMax = 0;
        fadeTarget = 0;
    }

    private static void openPanel(int itemX, int itemY, int itemWidth, int itemHeight, String[] items, byte[] itemFlags, int detailX, int detailY, int detailWidth, int detailHeight, String[] details) {
        resetPanel();
        fadeTarget = 0;
        if (details == null) {
            textY = (screenHeight * 4) / 5;
            textPos = (screenHeight - textY) >> 1;
        } else {
            textY = ((screenHeight * 2) / 3) - 7;
            textPos = 2;
        }
        if (itemWidth >= 0) {
            textWidth = itemWidth;
        }
        if (itemHeight >= 0) {
            textY = itemHeight;
        }
        if (itemX >= 0) {
            textStartX = itemX;
        }
        if (itemY >= 0) {
            textPos = itemY;
        }
        if (detailWidth >= 0) {
            choiceWidth = detailWidth;
        }
        if (detailHeight >= 0) {
            choiceTop = detailHeight;
        }
        if (detailX >= 0) {
            barGap = detailX;
        }
        if (detailY >= 0) {
            barY = detailY;
        }
        setItems(items, itemFlags);
        int totalHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            totalHeight += itemHeights[i];
        }
        int totalHeight2 = totalHeight + 0;
        if (textY > totalHeight2) {
            textY = totalHeight2;
        }
        setDetails(details);
    }

    private static void setItems(String[] items, byte[] flags) {
        if (items == null) {
            dialogLines = (String[][]) null;
            return;
        }
        itemCount = items.length;
        itemOffsets = new int[itemCount];
        itemHeights = new int[itemCount];
        dialogLines = new String[itemCount][];
        int offset = 0;
        dialogLine = 0;
        for (int i = 0; i < itemCount; i++) {
            dialogLines[i] = wrapText(items[i], font, textWidth);
            int lines = dialogLines[i].length;
            itemHeights[i] = lines * lineHeight;
            itemOffsets[i] = offset;
            offset += itemHeights[i];
        }
        dialogLine = offset;
        dialogPage = 0;
        if (flags != null && flags.length != items.length) {
            dialogBytes = null;
        } else {
            dialogBytes = flags;
        }
    }

    private static void setDetails(String[] details) {
        if (details == null) {
            detailScrollMax = 0;
            choiceLines = (String[][]) null;
            return;
        }
        choiceLines = new String[details.length][];
        for (int i = 0; i < details.length; i++) {
            choiceLines[i] = wrapText(details[i], font, choiceWidth);
        }
        fadeTarget = 0;
        resetDetailScroll();
    }

    private static void paintPanel(Graphics g) {
        if (dialogLines != null) {
            paintItems(g, textStartX, textPos, textWidth, textY);
        }
        if (choiceLines != null) {
            paintDetails(g, choiceLines.length <= fadeTarget ? 0 : fadeTarget, barGap, barY, choiceWidth, choiceTop);
        }
    }

    private static void paintItems(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, x - 1, y - 1, width + 1, height + 1);
        g.setClip(x, y, width, height);
        int yy = y - dialogPage;
        int bottom2 = dialogPage + height;
        int textX = x + 4;
        g.setColor(16777215);
        int i = 0;
        g.setFont(font);
        int i3 = 0;
        while (i3 < itemCount) {
            int lineCount = dialogLines[i3].length;
            int lineHeight2 = itemHeights[i3];
            if (i + lineHeight2 >= dialogPage) {
                if (i > bottom2) {
                    break;
                }
                if (i3 == fadeTarget) {
                    if (itemCount > 1) {
                        g.setColor(16773632);
                    } else {
                        g.setColor(1133525);
                    }
                    g.fillRect(x + 1, yy, width - 2, lineHeight2);
                    if (itemCount > 1) {
                        g.setColor(0);
                    } else {
                        g.setColor(255, 255, 255);
                    }
                } else {
                    g.setColor(16777215);
                }
                int k = 0;
                while (k < lineCount) {
                    if (k == 0 && dialogBytes != null) {
                        g.drawString(String.valueOf((int) dialogBytes[i3]), x + width - 3, yy, 24);
                    }
                    g.drawString(dialogLines[i3][k], textX, yy, 20);
                    yy += lineHeight;
                    k++;
                }
                if (i3 == fadeTarget) {
                    g.setColor(16777215);
                }
                i += lineHeight2;
            } else {
                yy += lineHeight2;
                i += lineHeight2;
            }
            i3++;
        }
        if (height < dialogLine) {
            paintScrollbar(g, x, y, width, height);
        }
    }

    private static void paintScrollbar(Graphics g, int x, int y, int width, int height) {
        if (dialogLine == 0) {
            return;
        }
        int barWidth = 2;
        int barX = (x + width) + (1 + 0);
        int barY2 = y;
        int barHeight = height;
        g.setClip(barX - 1, barY2 - 2, barWidth + 3, barHeight + 4);
        drawFrame(g, barX - 1, barY2 - 1, barWidth + 1, barHeight + 1);
        g.setClip(barX, barY2, barWidth, barHeight);
        int minScroll = (dialogPage * barHeight) / dialogLine;
        int innerHeight = ((height * barHeight) / dialogLine) + 1;
        int barY3 = barY2 + minScroll;
        g.setColor(7196662);
        g.fillRect(barX, barY3, barWidth, innerHeight);
    }

    private static void resetDetailScroll() {
        System.currentTimeMillis();
        if (choiceLines == null || choiceLines.length <= 0) {
            return;
        }
        detailScroll = 0;
        int target = choiceLines[0].length;
        if (dialogLines != null && choiceLines.length > 1 && fadeTarget < choiceLines.length) {
            target = choiceLines[fadeTarget].length;
        }
        detailScrollMax = lineHeight * target;
    }

    private static void paintDetails(Graphics g, int itemIndex, int x, int y, int width, int height) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, x - 1, y - 1, width + 1, height + 1);
        g.setClip(x, y, width, height);
        int yy = y - detailScroll;
        int textX = x + 4;
        g.setColor(16777215);
        if (choiceLines != null && itemIndex < choiceLines.length && itemIndex >= 0) {
            String[] destString = null;
            if (screenId != 53 || itemEnabled[fadeTarget]) {
                destString = choiceLines[itemIndex];
            } else {
                destString = wrapText("法力不够无法使用", font, choiceWidth);
            }
            if (destString == null) {
                return;
            }
            g.setFont(font);
            int lineCount = destString.length;
            int usedHeight = 0;
            for (int i = 0; i < lineCount; i++) {
                g.drawString(destString[i], textX, yy, 20);
                yy += lineHeight;
                usedHeight += lineHeight;
            }
            paintDetailArrows(g, x, y, width, height, usedHeight);
        }
    }

    private static void paintDetailArrows(Graphics g, int x, int y, int width, int height, int lines) {
        if (lines < height) {
            return;
        }
        int arrowX = x + width;
        int color = g.getColor();
        g.setColor(16773632);
        g.drawString("1", arrowX, y, 24);
        g.drawString("7", arrowX, y + height, 40);
        g.setColor(color);
    }

    private static void scrollDetailUp() {
        detailScroll -= 3;
        if (detailScroll < (-choiceTop)) {
            detailScroll = detailScrollMax;
        }
    }

    private static void scrollDetailDown() {
        detailScroll += 3;
        if (detailScroll > detailScrollMax) {
            detailScroll = -choiceTop;
        }
    }

    private static int selectNextDetail() {
        if (dialogLines != null) {
            return 0;
        }
        if (fadeTarget < choiceLines.length - 1) {
            fadeTarget++;
        } else {
            return 0;
        }
        return -1;
    }

    private static void selectPreviousItem() {
        if (dialogLines == null) {
            return;
        }
        if (fadeTarget <= 0) {
            fadeTarget = itemCount - 1;
            if (itemCount <= 1) {
                return;
            }
            dialogPage = (itemOffsets[fadeTarget] + itemHeights[fadeTarget]) - textY;
            return;
        }
        if (itemHeights[fadeTarget] < textY || itemOffsets[fadeTarget] >= dialogPage + (textY >> 1)) {
            if (itemHeights[fadeTarget - 1] > textY) {
                if (dialogPage > ((itemOffsets[fadeTarget - 1] - (textY >> 1)) - 3)) {
                    dialogPage = (itemOffsets[fadeTarget] - (textY >> 1)) - 3;
                }
            } else if (itemOffsets[fadeTarget - 1] < dialogPage) {
                dialogPage = itemOffsets[fadeTarget - 1];
            }
            fadeTarget--;
            resetDetailScroll();
            return;
        }
        dialogPage -= 3;
    }

    private static void selectNextItem() {
        if (dialogLines == null) {
            return;
        }
        if (itemHeights[fadeTarget] <= textY || itemOffsets[fadeTarget] + itemHeights[fadeTarget] <= dialogPage + (textY >> 1)) {
            if (fadeTarget >= itemCount - 1) {
                fadeTarget = 0;
                dialogPage = itemOffsets[fadeTarget];
                return;
            }
            if (itemHeights[fadeTarget + 1] >= textY) {
                if (dialogPage < ((itemOffsets[fadeTarget + 1] - (textY >> 1)) + 3)) {
                    dialogPage = (itemOffsets[fadeTarget + 1] - (textY >> 1)) + 3;
                }
            } else if (itemOffsets[fadeTarget + 1] + itemHeights[fadeTarget + 1] > dialogPage + textY) {
                dialogPage = (itemOffsets[fadeTarget + 1] + itemHeights[fadeTarget + 1]) - textY;
            }
            fadeTarget++;
            resetDetailScroll();
            return;
        }
        dialogPage += 3;
    }

    private static int handleKey(int key) {
        switch (key) {
            case 49:
                scrollDetailUp();
                break;
            case 50:
                selectPreviousItem();
                break;
            case 53:
                if (selectNextDetail() == 0) {
                    return fadeTarget;
                }
                break;
            case 55:
                scrollDetailDown();
                break;
            case 56:
                selectNextItem();
                break;
        }
        return -1;
    }

    private static void playMidi(String res, int loop) {
        if (!musicOn) {
            return;
        }
        stopMusic();
        try {
            GameMIDlet localGameMIDlet = GameMIDlet.instance;
            midiStream = localGameMIDlet.getClass().getResourceAsStream(res);
            music = Manager.createPlayer(midiStream, "audio/midi");
            music.setLoopCount(loop);
            music.start();
        } catch (Exception e) {
            System.out.println(new StringBuffer("sound ").append(e.toString()).toString());
        }
    }

    private static void playTitleMusic() {
        playMidi("/title.mid", 254);
    }

    private static void playPlayerMusic() {
        playMidi("/player.mid", 254);
    }

    private static void playEnemyMusic() {
        playMidi("/enemy.mid", 254);
    }

    private static void stopMusic() {
        try {
            if (music != null) {
                music.close();
                music = null;
                midiStream = null;
            }
        } catch (Exception e) {
        }
    }
}
