/*
 * Holds the state of one map unit, plus static party-wide data shared by every unit: skill and
 * item tables, item counts, per-hero equipment and experience, money, the `players` list and a map
 * cursor. Units are loaded by `readPlayers`, which reads a count byte and then calls `readPlayer`
 * for each fixed-order record. `readPlayer` hands each unit to `computeStats`, which fills class,
 * images, range, movement, energy and default HP and attack from the hero id, level and equipped
 * items. `writePlayer` emits the same record layout, and lookups, scripted stat access and camera
 * position all work over the shared `players` vector and `cursor`.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class Player2 {

  /**
   * Party gold; `reset` sets it to 20.
   */
  public static int money;
    /**
     * Every loaded unit, searched in insertion order by `findById`, `unitAt`, `getStat` and
     * `setStat`, so the first match wins.
     */
    public static Vector players = new Vector();
    public static boolean dialogOpen = false;
    public static boolean choiceMade = false;
    public static int choiceIndex = 0;
    public static int choiceCount = 0;
    public static String[] choices = null;
    public static boolean hasEpilogue = false;
    public static int textTimer = 0;
    public static int textDuration = 0;
    public static int scrollSpeed = 0;
    public static int victoryTextId = 51;
    public static int dialogLine = 0;
    public static int dialogLineCount = 0;
    public static int speakerId = 0;
    public static int rangeMaxY = 0;
    public static int turnNumber = 0;
    public static int actionPhase = 0;
    /**
     * The six skill arrays are parallel and indexed by skill number, with 14 entries each; index i
     * in every array describes the same skill.
     */
    public static final String[] skillNames = new String[]{
        "\u52c7\u6c14", // 勇气
        "\u8fde\u51fb", // 连击
        "\u70c8\u706b", // 烈火
        "\u654f\u9510", // 敏锐
        "\u6bd2\u523a", // 毒刺
        "\u7a7f\u900f", // 穿透
        "\u7948\u7977", // 祈祷
        "\u5723\u706b", // 圣火
        "\u6025\u884c", // 急行
        "\u5723\u7977", // 圣祷
        "\u50ac\u7720", // 催眠
        "\u66b4\u98ce", // 暴风
        "\u51b0\u51bb", // 冰冻
        "\u9632\u5fa1"  // 防御
    };
    public static final byte[] skillCosts = new byte[]{//技能消耗
        10, 8, 25, 10, 10, 15, 12, 40, 28, 20, 24, 5, 15, 5
    };
    public static final byte[] skillMinLevels = new byte[]{//学会技能所需等级
        3, 0, 0, 3, 1, 3, 0, 2, 5, 2, 5, 3, 2, 1
    };
    /**
     * Values are 0 to 4, the class codes that `getClassName` and `computeStats` use for
     * `heroClass`.
     */
    public static final byte[] skillClasses = new byte[]{//技能所属职业
        0, 4, 3, 2, 1, 1, 2, 3, 2, 2, 4, 4, 4, 0
    };
    public static final byte[] skillRanges = new byte[]{//技能范围
        2, 1, 3, 2, 3, 3, 1, 3, 2, 2, 3, 3, 3, 3
    };
    public static final String[] skillDescriptions = new String[]{
        "\u5df1\u65b9\u653b\u51fb\u529b+5\u6301\u7eed3\u56de\u5408,\u80fd\u89e3\u9664\u50ac\u7720\u9b54\u5492",
        "\u5bf9\u654c\u65b92\u6b21\u653b\u51fb",
        "\u654c\u65b9\u4f53\u529b-25",
        "\u5df1\u65b9\u79fb\u52a8\u529b+1\u6301\u7eed3\u56de\u5408",
        "\u653b\u51fb\u654c\u65b9\u5e76\u4ee4\u5176\u4f53\u529b-5\u6301\u7eed3\u56de\u5408",
        "\u7ad9\u4e00\u5217\u7684\u654c\u65b9\u4f53\u529b-25",
        "\u5df1\u65b9\u4f53\u529b+30",
        "\u7ad93X3\u683c\u7684\u654c\u65b9\u4f53\u529b-25",
        "\u6211\u65b9\u79fb\u52a8\u529b\u5168\u6ee1,\u80fd\u89e3\u9664\u51b0\u51bb\u9b54\u5492",
        "\u7ad9\u5341\u5b57\u683c\u7684\u6211\u65b9\u4f53\u529b+40",
        "\u654c\u65b9\u65e0\u6cd5\u653b\u51fb\u53ca\u79fb\u52a83\u56de\u5408",
        "\u654c\u65b9\u4f53\u529b-10\u5e76\u79fb\u52a8\u529b\u6301\u7eed3\u56de\u5408-1",
        "\u654c\u65b9\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd3\u56de\u5408",
        "\u6211\u65b9\u9632\u5fa1+1\u6301\u7eed3\u56de\u5408"
    };
    public static final String[] itemActions = new String[]{//物品操作
        "\u4f7f\u7528\u7269\u54c1",  // 使用物品
        "\u88c5\u5907\u7269\u54c1",   // 装备物品
        "\u629b\u5f03\u7269\u54c1"    // 抛弃物品
    };
    /**
     * Indexed by item id, 25 entries, the same length and order as `itemDescriptions`, `itemStats`
     * and `itemCounts`.
     */
    public static final String[] itemNames = new String[]{//物品名称
          // Consumables (0-3)
  "\u56de\u590d\u836f",       // 回复药
  "\u6cbb\u7597\u5723\u6c34",    // 治疗圣水
  "\u7cbe\u795e\u6c34",       // 精神水
  "\u8fd8\u9633\u4e39",       // 还阳丹
        // Weapons (4-13)
  "\u6728\u5251",         // 木剑
  "\u9752\u94dc\u5251",       // 青铜剑
  "\u52c7\u8005\u4e4b\u5251",     // 勇者之剑
  "\u6a80\u6728\u6756",       // 檀木杖
  "\u706b\u7130\u6cd5\u6756",     // 火焰法杖
  "\u51e4\u51f0\u6cd5\u6756",     // 凤凰法杖
  "\u5723\u5251\u5170\u53e4\u8389\u8428", // 圣剑兰古莉萨
  "\u6728\u5f13",         // 木弓
  "\u5341\u5b57\u5f13",       // 十字弓
  "\u591c\u7cbe\u7075\u4e4b\u5f13", // 夜精灵之弓
        // Armor (14-19)
  "\u94dc\u4e4b\u94e0",       // 铜之铠
  "\u94f6\u4e4b\u94e0",       // 银之铠
  "\u9f99\u4e4b\u94e0",       // 龙之铠
  "\u7d2b\u8863\u6cd5\u888d",     // 紫衣法袍
  "\u6240\u7f57\u95e8\u6cd5\u888d",  // 所罗门法袍
  "\u6444\u9b42\u6cd5\u8863",     // 摄魂法衣
        // Accessories (20-24)
  "\u9b54\u5bfc\u77f3",       // 魔导石
  "\u6c34\u6676\u9879\u94fe",     // 水晶项链
  "\u5341\u5b57\u67b6\u5760",     // 十字架坠
  "\u9057\u5fd8\u7684\u7075\u7b26",  // 遗忘的灵符
  "\u8bc5\u5492\u7684\u624b\u956f"   // 诅咒的手镯
    };
    public static final String[] itemDescriptions = new String[]{
      "\u4f53\u529b+20",
  "\u4f53\u529b+60",
  "\u7cbe\u529b+30",
  "\u4f53\u529b+50\u7cbe\u529b+30",
  "\u653b\u51fb\u529b+1\n\u9a91\u58eb\u3001\u82f1\u96c4\u53ef\u7528",
  "\u653b\u51fb\u529b+3\n\u9a91\u58eb\u3001\u82f1\u96c4\u53ef\u7528",
  "\u653b\u51fb\u529b+5\n\u9a91\u58eb\u3001\u82f1\u96c4\u53ef\u7528",
  "\u653b\u51fb\u529b+1\n\u6cd5\u5e08\u3001\u796d\u5e08\u53ef\u7528",
  "\u653b\u51fb\u529b+3\n\u6cd5\u5e08\u3001\u796d\u5e08\u53ef\u7528",
  "\u653b\u51fb\u529b+5\n\u6cd5\u5e08\u3001\u796d\u5e08\u53ef\u7528",
  "\u653b\u51fb\u529b+8\n\u82f1\u96c4\u4e13\u7528",
  "\u653b\u51fb\u529b+1\n\u7bad\u624b\u4e13\u7528",
  "\u653b\u51fb\u529b+3\n\u7bad\u624b\u4e13\u7528",
  "\u653b\u51fb\u529b+5\n\u7bad\u624b\u4e13\u7528",
  "\u9632\u5fa1\u529b+1\n\u9a91\u58eb\u3001\u82f1\u96c4\u3001\u7bad\u624b\u53ef\u7528",
  "\u9632\u5fa1\u529b+2\n\u9a91\u58eb\u3001\u82f1\u96c4\u3001\u7bad\u624b\u53ef\u7528",
  "\u9632\u5fa1\u529b+3\n\u9a91\u58eb\u3001\u82f1\u96c4\u3001\u7bad\u624b\u53ef\u7528",
  "\u9632\u5fa1\u529b+1\n\u6cd5\u5e08\u3001\u796d\u5e08\u53ef\u7528",
  "\u9632\u5fa1\u529b+2\n\u6cd5\u5e08\u3001\u796d\u5e08\u53ef\u7528",
  "\u9632\u5fa1\u529b+3\n\u6cd5\u5e08\u3001\u796d\u5e08\u53ef\u7528",
  "\u4f11\u606f\u65f6\u7cbe\u529b\u6062\u590d\u8f83\u5feb",
  "\u9632\u6b62\u4e2d\u6bd2",
  "\u9632\u6b62\u50ac\u7720",
  "\u9632\u6b62\u51b0\u51bb",
  "\u9632\u6b62\u66b4\u98ce"
    };
    /**
     * One row per item id. Column 0 is 0 for rows 0-3, 1 for 4-13, 2 for 14-19 and 3 for 20-24,
     * matching the groups marked in `itemNames`. `computeStats` reads column 5 as a weapon's
     * attack bonus and column 6 as armor's defense bonus, e.g. row 5 gives +3 attack.
     */
    public static final byte[][] itemStats = new byte[][]{
    {0,  0, 0,  20, 0,  0, 0, 2, 1},
  {0,  0, 3,  60, 0,  1, 0, 4, 2},
  {0,  0, 2,  0,  30, 0, 2, 2, 1},
  {0,  0, 4,  50, 30, 0, 0, 5, 3},
  {1,  1, 0,  0,  0,  1, 0, 4, 1},
  {1,  1, 3,  0,  0,  3, 0, 8, 2},
  {1,  1, 5,  0,  0,  5, 0, 15,5},
  {1,  2, 0,  0,  0,  1, 0, 4, 1},
  {1,  2, 3,  0,  0,  3, 0, 8, 2},
  {1,  2, 5,  0,  0,  5, 0, 15,5},
  {1,  4, 99, 0,  0,  8, 0, 0, 0},
  {1,  3, 0,  0,  0,  1, 0, 4, 1},
  {1,  3, 3,  0,  0,  3, 0, 8, 2},
  {1,  3, 5,  0,  0,  5, 0, 15,5},
  {2,  5, 0,  0,  0,  0, 1, 4, 1},
  {2,  5, 3,  0,  0,  0, 2, 8, 2},
  {2,  5, 5,  0,  0,  0, 3, 15,5},
  {2,  2, 0,  0,  0,  0, 1, 4, 1},
  {2,  2, 3,  0,  0,  0, 2, 8, 2},
  {2,  2, 5,  0,  0,  0, 3, 15,5},
  {3,  0, 2,  0,  0,  0, 0, 10,5},
  {3,  0, 3,  0,  0,  0, 0, 10,5},
  {3,  0, 4,  0,  0,  0, 0, 15,5},
  {3,  0, 5,  0,  0,  0, 0, 15,5},
  {3,  0, 6,  0,  0,  0, 0, 10,7}
    };
    /**
     * Owned quantity per item id, parallel to `itemNames`.
     */
    public static byte[] itemCounts = new byte[25];
    /**
     * Row heroId-1 for heroes 1 to 8; `computeStats` treats column 0 as the weapon id and column 1
     * as the armor id, with 0 meaning nothing equipped.
     */
    public static byte[][] equippedItems = new byte[8][3];
    /**
     * Experience per hero, indexed heroId-1; `readPlayer` derives level as experience / 10, so 35
     * gives level 3.
     */
    public static byte[] experience = new byte[8];
    public static byte chapterPhase;
    public static byte lastExpHero;
    /**
     * 0 for units built by `readPlayer` and 2 for the `cursor`; `unitAt` only matches kind 0.
     */
    public byte kind;
    /**
     * Tile position of the map cursor, which is itself a unit object of kind 2; its pixel fields
     * are kept at tile times 16.
     */
    public static Player2 cursor;
    public static Player2 shownText;
    public static Player2 selectedUnit;
    public byte heroId;
    public byte imageIndex;
    public byte faction;
    /**
     * Tile coordinates; `pixelX`/`pixelY` hold the matching pixel position, set to tile << 4 by
     * `setStat`, `followUnit` and `setCursor`.
     */
    public byte posX;
    public byte posY;
    public int pixelX;
    public int pixelY;
    public byte rangedType;
    public int animPhase;
    public boolean alive = true;
    public int areaLeft = 0;
    public int areaTop = 0;
    public int areaWidth = 0;
    public int areaHeight = 0;
    /**
     * All stats are signed bytes, so values above 127 wrap when computed with a `(byte)` cast.
     */
    public byte hp;
    public byte maxHp;
    public byte energy;
    public byte maxEnergy;
    public byte movePoints;
    public byte maxMove;
    public byte heroClass;
    public byte level;
    public byte attackPower;
    public byte defense;
    public Player2 target = null;
    public static byte[][] reachGrid;
    public byte attackRange;
    public byte poisonTurns;
    public byte moveBuffTurns;
    public byte attackBuffTurns;
    public byte sleepTurns;
    public byte freezeTurns;
    public byte defenseBuffTurns;
    public byte legsImage;
    public byte portraitIndex;
    public byte pose;
    public byte facing;
    public String name;
    /**
     * When non-null, `getPixelX`/`getPixelY` follow this unit's pixels instead of the cursor's.
     */
    public static Player2 followedUnit;

    static {
        // Runs once at class load, so the inventory, equipment, experience and money start cleared
        // before any unit is created.
        reset();
        cursor = new Player2((byte)2);
        shownText = null;
        selectedUnit = null;
        reachGrid = null;
    }

    /**
     * Clears item counts, all equipment slots and experience, and sets money to 20. It leaves
     * `players`, the cursor and the dialog fields untouched, so a new game must clear those
     * separately.
     */
    public static final void reset() {
        for (int i = 0; i < itemCounts.length; ++i) {
            itemCounts[i] = 0;
        }
        for (int i = 0; i < equippedItems.length; ++i) {
            for (int j = 0; j < 3; ++j) {
                equippedItems[i][j] = 0;
            }
        }
        for (int i = 0; i < experience.length; ++i) {
            experience[i] = 0;
        }
        money = 20;
    }

    /**
     * Linear scan of `players` by `heroId`; returns the first match, or null when no unit has that
     * id.
     */
    public static final Player2 findById(int id) {
        Enumeration enumeration = players.elements();
        while (enumeration.hasMoreElements()) {
            Player2 player;
            if ((player = (Player2)enumeration.nextElement()).heroId != id) continue;//遍历所有武将
            return player;
        }
        return null;
    }

    /**
     * Returns the first living unit of kind 0 standing on tile (x, y), or null. Dead units and the
     * cursor never block a tile here.
     */
    public static final Player2 unitAt(int x, int y) {
        Player2 player = null;
        Enumeration enumeration = players.elements();
        while (enumeration.hasMoreElements()) {
            Player2 candidate;
            if ((candidate = (Player2)enumeration.nextElement()).posX != x || candidate.posY != y || candidate.kind != 0 || !candidate.alive) continue;
            player = candidate;
            break;
        }
        return player;
    }

    /**
     * Reads one 18-byte unit record in the order `writePlayer` writes it: heroId, hp, maxHp,
     * energy, movePoints, level, attack, defense, an alive boolean, posX, posY, faction and six
     * status-turn counters. Any read error is logged and rethrown as a RuntimeException. The
     * result then goes through `computeStats`, so derived fields never come from the stream.
     */
    public static final Player2 readPlayer(DataInputStream dataInputStream) {
        Player2 player = new Player2((byte)0);
      
        try {
            player.heroId = dataInputStream.readByte();
            player.hp = dataInputStream.readByte();
            player.maxHp = dataInputStream.readByte();
            player.energy = dataInputStream.readByte();
            player.movePoints = dataInputStream.readByte();
            // Kept in a local because heroes with an experience slot take their level from
            // `experience` instead.
            byte level = dataInputStream.readByte();
            player.attackPower = dataInputStream.readByte();
            player.defense = dataInputStream.readByte();
            player.alive = dataInputStream.readBoolean();
            player.posX = dataInputStream.readByte();
            player.posY = dataInputStream.readByte();
            // Read only to keep the record aligned; `computeStats` overwrites faction from the
            // hero id.
            player.faction = dataInputStream.readByte();
            player.poisonTurns = dataInputStream.readByte();
            player.moveBuffTurns = dataInputStream.readByte();
            player.attackBuffTurns = dataInputStream.readByte();
            player.sleepTurns = dataInputStream.readByte();
            player.freezeTurns = dataInputStream.readByte();
            player.defenseBuffTurns = dataInputStream.readByte();
         
            // For heroes 1 to 8, the stored level byte is ignored and replaced by experience / 10,
            // e.g. heroId 3 with `experience[2]` = 27 gets level 2. Higher ids keep the level from
            // the record.
            if (player.heroId <= experience.length) {
                player.level = (byte)(experience[player.heroId - 1] / 10);
            } else {
                player.level = level;
            }

            dataInputStream.close();
            System.gc();
        }
        catch (Exception exception) {
            System.out.println(new StringBuffer().append("error Player.fromByte: ").append(exception).toString());
            // Rethrowing lets `readPlayers` stop at the failing record and still return the units
            // read so far.
            throw new RuntimeException(exception.toString());
        }
        Player2.computeStats(player);
        return player;
    }

    /**
     * Derives every stat not kept in the save record from heroId, heroClass and level. A stored
     * maxHp or attackPower of 0 means "use the class default plus level growth"; nonzero values
     * are kept as they are. Ids with no mapping below keep their current class and images.
     */
    public static final void computeStats(Player2 player) {
        
        // Ids 1 to 8 are side 0 and all others side 1.
        if (player.heroId <= 8) {
            player.faction = 0;
        } else {
            player.faction = 1;
        }

        if (player.heroId == 1) {
            player.heroClass = 4;
            player.imageIndex = 6;
            player.legsImage = 0;
        } else if(player.heroId == 2) {
            player.heroClass = 3;
            player.imageIndex = 5;
            player.legsImage = 0;
        } else if(player.heroId == 3) {
            player.heroClass = 0;
            player.imageIndex = 0;
            player.legsImage = 1;
        } else if(player.heroId == 4) {
            player.heroClass = 1;
            player.imageIndex = 2;
            player.legsImage = 0;
        } else if(player.heroId == 5) {
            player.heroClass = 2;
            player.imageIndex = 4;
            player.legsImage = 0;
        } else if(player.heroId == 6) {
            player.heroClass = 5;
            player.imageIndex = 7;
            player.legsImage = 2;
        } else if(player.heroId == 7) {
            player.heroClass = 1;
            player.imageIndex = 3;
            player.legsImage = 0;
        } else if(player.heroId == 8) {
            player.heroClass = 0;
            player.imageIndex = 1;
            player.legsImage = 1;
        } else if(player.heroId == 9) {
            player.heroClass = 4;
            player.imageIndex = 13;
            player.legsImage = 3;
        } else if(player.heroId == 10) {
            player.heroClass = 3;
            player.imageIndex = 12;
            player.legsImage = 3;
        } else if(player.heroId >= 11 && player.heroId <= 15) {
            player.heroClass = 5;
            player.imageIndex = 14;
            player.legsImage = 2;
        } else if(player.heroId >= 16 && player.heroId <= 20) {
            player.heroClass = 0;
            player.imageIndex = 8;
            player.legsImage = 4;
        } else if(player.heroId >= 21 && player.heroId <= 25) {
            player.heroClass = 1;
            player.imageIndex = 9;
            player.legsImage = 3;
        } else if(player.heroId >= 26 && player.heroId <= 30) {
            player.heroClass = 3;
            player.imageIndex = 11;
            player.legsImage = 3;
        } else if(player.heroId >= 31 && player.heroId <= 35) {
            player.heroClass = 2;
            player.imageIndex = 10;
            player.legsImage = 3;
        } else if(player.heroId == 36) {
            player.heroClass = 0;
            player.imageIndex = 8;
            player.legsImage = 4;
        } else if(player.heroId == 37) {
            player.heroClass = 1;
            player.imageIndex = 9;
            player.legsImage = 3;
        } else if(player.heroId == 38) {
            player.heroClass = 3;
            player.imageIndex = 11;
            player.legsImage = 3;
        } else if(player.heroId == 39) {
            player.heroClass = 5;
            player.imageIndex = 14;
            player.legsImage = 2;
        }


        // Ids 1 to 10 use their own id as portrait, and 36 to 39 map to 11 to 14 (36 becomes 11).
        // Ids 11 to 35 keep whatever portrait they had, which is 0 for a newly read unit.
        if (player.heroId < 11) {
            player.portraitIndex = player.heroId;
        } else if (player.heroId >= 36) {
            player.portraitIndex = (byte)(player.heroId - 25);
        }

        // Class 1 reaches 3 tiles, classes 2 and 3 reach 2, and all others 1.
        if (player.heroClass == 1) {
            player.attackRange = 3;
        } else if (player.heroClass == 2) {
            player.attackRange = 2;
        } else if (player.heroClass == 3) {
            player.attackRange = 2;
        } else {
            player.attackRange = 1;
        }

        if (player.heroClass == 5) {
            player.maxMove = 10;
        } else if (player.heroClass == 4) {
            player.maxMove = 8;
        } else if (player.heroClass == 0) {
            player.maxMove = 8;
        } else {
            player.maxMove = 6;
        }
        if (player.heroClass == 5) {
            player.maxEnergy = 10;
        } else if (player.heroClass == 4) {
          player.maxEnergy = 15;
    } else if (player.heroClass == 3) {
      player.maxEnergy = 50;
    } else if (player.heroClass == 2) {
      player.maxEnergy = 60;
    } else if (player.heroClass == 1) {
      player.maxEnergy = 15;
    } else if (player.heroClass == 0) {
      player.maxEnergy = 15;
    }

      // Energy grows by 3 per level, e.g. class 3 at level 3 gets 50 + 9 = 59. The compound
      // assignment narrows back to byte.
      player.maxEnergy += player.level * 3;

        int item;
        // Default HP is the class base plus 5 per level, e.g. class 0 at level 3 gives 55 + 15 =
        // 70. Class 4 at level 14 reaches 130, which the byte cast wraps to -126.
        if (player.maxHp == 0) {
            if (player.heroClass == 5) {
                player.maxHp = 50;
            } else if (player.heroClass == 4) {
                player.maxHp = 60;
            } else if (player.heroClass == 3) {
                player.maxHp = 35;
            } else if (player.heroClass == 2) {
                player.maxHp = 25;
            } else if (player.heroClass == 1) {
                player.maxHp = 30;
            } else if (player.heroClass == 0) {
                player.maxHp = 55;
            }
            // 体力成长
            player.maxHp = (byte)(player.maxHp + player.level * 5);
        }

        // Default attack is the class base plus 2 per level. Equipment is applied only inside this
        // branch, so a unit loaded with nonzero attack gets no weapon or armor bonus added here.
        if (player.attackPower == 0) {
            if (player.heroClass == 5) {
                player.attackPower = 15;
            } else if (player.heroClass == 4) {
                player.attackPower = 15;
            } else if (player.heroClass == 3) {
                player.attackPower = 5;
            } else if (player.heroClass == 2) {
                player.attackPower = 5;
            } else if (player.heroClass == 1) {
                player.attackPower = 10;
            } else if (player.heroClass == 0) {
                player.attackPower = 15;
            }
            // 等级成长
            player.attackPower = (byte)(player.attackPower + player.level * 2);

            // The `heroId <= equippedItems.length` check limits the lookup to heroes 1 to 8. As an
            // example, class 0 at level 3 with item 5 equipped gets 15 + 6 + 3 = 24 attack.
            if (player.heroId <= equippedItems.length && (item = Player2.equippedItems[player.heroId - 1][0]) != 0) {//武器
                player.attackPower = (byte)(player.attackPower + Player2.itemStats[item][5]);
            }
            if (player.heroId <= equippedItems.length && (item = Player2.equippedItems[player.heroId - 1][1]) != 0) {//装备
                player.defense = (byte)(player.defense + Player2.itemStats[item][6]);
            }
        }
    }

    /**
     * Fixed names for ids 1 to 10 and 36 to 39. Ids 11 to 35 share one name per block of five,
     * matching the blocks in `computeStats`. Any other id yields "??".
     */
    public static final String getHeroName(int id) {
        if (id == 1) {
            return "\u827e\u5c14\u6587";//艾尔文
        }
        if (id == 2) {
            return "\u6770\u897f\u5361";//杰西卡
        }
        if (id == 3) {
            return "\u65af\u67ef\u7279";//斯柯特
        }
        if (id == 4) {
            return "\u8389\u963f\u5a1c";//莉阿娜
        }
        if (id == 5) {
            return "\u6d77\u6069";//海恩
        }
        if (id == 6) {
            return "\u98de\u9f99\u9a91\u58eb";//飞龙骑士 
        }
        if (id == 7) {
            return "\u795e\u5b98\u957f";//神官长
        }
        if (id == 8) {
            return "\u8428\u5c14\u62c9\u65af";//萨尔拉斯
        }
        if (id == 9) {
            return "\u5e1d\u738b\u5df4\u6069";//帝王巴恩
        }
        if (id == 10) {
            return "\u6697\u9ed1\u738b\u5b50";//暗黑王子
        }
        if (id == 36) {
            return "\u5229\u6602";//利昂
        }
        if (id == 37) {
            return "\u5179\u9c81\u59c6";//兹鲁姆
        }
        if (id == 38) {
            return "\u5df4\u5c14\u7279";//巴尔特
        }
        if (id == 39) {
            return "\u9f99\u9a91\u5175";//龙骑兵
        }
        if (id > 10 && id < 16) {
            return "\u6697\u9ed1\u98de\u9f99";
        }
        if (id > 15 && id < 21) {
            return "\u5e1d\u56fd\u9a91\u58eb";
        }
        if (id > 20 && id < 26) {
            return "\u5e1d\u56fd\u5f13\u7bad\u624b";
        }
        if (id > 25 && id < 31) {
            return "\u5e1d\u56fd\u6cd5\u5e08";
        }
        if (id > 30 && id < 36) {
            return "\u5e1d\u56fd\u796d\u5e08";
        }
        return "??";
    }

    /**
     * Only codes 0 to 4 have their own name; 5 and any other value fall through to the last
     * return.
     */
    public static final String getClassName(int heroClass) {
        if (heroClass == 0) {
            return "\u9a91\u58eb"; //骑士
        }
        if (heroClass == 1) {
            return "\u7bad\u624b"; //箭手
        }
        if (heroClass == 2) {
            return "\u796d\u5e08"; //祭师
        }
        if (heroClass == 3) {
            return "\u6cd5\u5e08"; //法师
        }
        if (heroClass == 4) {
            return "\u82f1\u96c4"; // 英雄
        }
        return "\u98de\u9f99"; // 飞龙
    }

    /**
     * Writes the same 18-byte layout `readPlayer` expects, field for field. Write failures are
     * caught and dropped, so the caller gets no signal of a partial record.
     */
    public static final void writePlayer(DataOutputStream dataOutputStream, Player2 player) {
        try {
            dataOutputStream.writeByte(player.heroId);
            dataOutputStream.writeByte(player.hp);
            dataOutputStream.writeByte(player.maxHp);
            dataOutputStream.writeByte(player.energy);
            dataOutputStream.writeByte(player.movePoints);
            dataOutputStream.writeByte(player.level);
            dataOutputStream.writeByte(player.attackPower);
            dataOutputStream.writeByte(player.defense);
            dataOutputStream.writeBoolean(player.alive);
            dataOutputStream.writeByte(player.posX);
            dataOutputStream.writeByte(player.posY);
            dataOutputStream.writeByte(player.faction);
            dataOutputStream.writeByte(player.poisonTurns);
            dataOutputStream.writeByte(player.moveBuffTurns);
            dataOutputStream.writeByte(player.attackBuffTurns);
            dataOutputStream.writeByte(player.sleepTurns);
            dataOutputStream.writeByte(player.freezeTurns);
            dataOutputStream.writeByte(player.defenseBuffTurns);
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Reads a stream made of one signed count byte followed by that many unit records. A count
     * byte of 128 or more reads as negative and yields an empty vector. On any failure it logs and
     * returns the units read before the error, so the result can be shorter than the count.
     */
    public static final Vector readPlayers(InputStream inputStream) {
        Vector vector = new Vector();
        try {
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            int n = dataInputStream.readByte();
            for (int i = 0; i < n; ++i) {
                vector.addElement(Player2.readPlayer(dataInputStream));
            }
            dataInputStream.close();
            inputStream.close();
            System.gc();
        }
        catch (Exception exception) {
            System.out.println(new StringBuffer().append("error fromStream: ").append(exception).toString());
        }
        return vector;
    }

    /**
     * Makes the camera track the given unit and snaps the cursor onto its tile, at 16 pixels per
     * tile (tile 3 gives pixel 48). A null argument leaves both the cursor and the current follow
     * target unchanged.
     */
    public static final void followUnit(Player2 player) {
        if (player == null) {
            return;
        }
        followedUnit = player;
        Player2.cursor.posX = Player2.followedUnit.posX;
        Player2.cursor.posY = Player2.followedUnit.posY;
        Player2.cursor.pixelX = Player2.cursor.posX << 4;
        Player2.cursor.pixelY = Player2.cursor.posY << 4;
    }

    /**
     * Stops following any unit and puts the cursor on tile (x, y), keeping its pixel position at
     * tile << 4.
     */
    public static final void setCursor(byte x, byte y) {
        followedUnit = null;
        cursor.posX = x;
        cursor.posY = y;
        Player2.cursor.pixelX = Player2.cursor.posX << 4;
        Player2.cursor.pixelY = Player2.cursor.posY << 4;
    }

    /**
     * Camera X in pixels: the followed unit's live pixel position if there is one, else the
     * cursor's.
     */
    public static final int getPixelX() {
        if (followedUnit != null) {
            return followedUnit.pixelX;
        }
        return Player2.cursor.pixelX;
    }

    public static final int getPixelY() {
        if (followedUnit != null) {
            return followedUnit.pixelY;
        }
        return Player2.cursor.pixelY;
    }

    public Player2(byte kind) {
        this.kind = kind;
    }

    /**
     * Read access for scripts using numeric codes: 1 is hp, 13 is posX, 14 is posY, and 8 is 1
     * when dead and 0 when alive. An unknown id or code returns 999.
     */
    public static final int getStat(int id, int stat) {
        Player2 player;
        if ((player = Player2.findById(id)) == null) {
            return 999;
        }
        switch (stat) {
            case 1: {
                return player.hp;
            }
            case 13: {
                return player.posX;
            }
            case 14: {
                return player.posY;
            }
            case 8: {
                return player.alive ? 0 : 1;
            }
        }
        return 999;
    }

    /**
     * Write counterpart of `getStat`, using the same codes. Code 1 adds value to hp rather than
     * setting it, and the byte sum wraps past 127. Position codes also resync the pixel field. It
     * returns false for an unknown id or code.
     */
    public static final boolean setStat(int id, int stat, int value) {
        Player2 player;
        if ((player = Player2.findById(id)) == null) {
            return false;
        }
        switch (stat) {
            case 1: {
                player.hp += value;
                break;
            }
            case 13: {
                player.posX = (byte)value;
                player.pixelX = player.posX << 4;
                break;
            }
            case 14: {
                player.posY = (byte)value;
                player.pixelY = player.posY << 4;
                break;
            }
            case 8: {
                // Only value 1 kills the unit; any other value revives it.
                if (value == 1) {
                    player.alive = false;
                    break;
                }
                player.alive = true;
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

}
