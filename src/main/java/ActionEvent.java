/*
 * Runs a tick-based queue of game events on a tile map, where each event has a type code, a delay
 * in ticks and packed arguments. loadAll reads 10-byte records and hands each to parse, which
 * builds the event and lets decode unpack its short value and four argument bytes into
 * type-specific fields; write emits the same layout. dispatch is called per event per tick: it
 * counts the delay down, then runs the handler for the type, and codes with no case go to useSkill
 * to resolve a skill or attack. Handlers change Player2 units and static Player2 state, append
 * follow-up events to the shared static queue, and add themselves to the shared static finished
 * list once done. Gate types hold back later events parked at large delays until a condition
 * holds, then subtract a fixed offset so those events become due.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 动作事件 - 管理游戏中的时间驱动动画和效果
 * 包含动画播放、效果显示、延迟处理等
 */
public final class ActionEvent {
    /**
     * Shared list of pending events; loadAll clears and refills it, handlers append follow-up
     * events, and the gate handlers and openChoice rewrite the delays of the events in it.
     */
    public static Vector queue = new Vector();
    /**
     * Events that have completed their work; this class only ever appends to it.
     */
    public static Vector finished = new Vector();
    /**
     * Selects the handler in dispatch and the field unpacking in decode; codes with no case in
     * dispatch, such as 10, 12 and 100 to 113, are passed to useSkill as the skill number.
     */
    public byte type;
    /**
     * Ticks left before the handler runs. Gate handlers also treat it as a key: events parked at
     * delays in a 100-tick band starting at a gate's releaseDelay become due when that offset is
     * subtracted.
     */
    public int delay;
    /**
     * Sixteen-bit payload from the record; decode turns it into counter or releaseDelay depending
     * on type, changeStat uses it as the amount, and setChapterPhase uses its low byte as the new
     * phase.
     */
    private short value;
    /**
     * Raw argument bytes from the record; depending on type they hold unit ids, a direction, a
     * tile span, area coordinates or operands, and several handlers read them directly instead of
     * decoded fields.
     */
    private byte arg1;
    private byte arg2;
    private byte arg3;
    private byte arg4;
    /**
     * Unit the event is about: the blinking unit for flash, the unit to follow, the speaker of a
     * dialog, or the unit whose position anchors a scheduled two-leg move.
     */
    public Player2 subject=null;
    /**
     * Countdown or frame budget depending on type: ticks left for flash, timed effects and phase
     * changes, or total movement frames for moves, where computeSteps may round it down.
     */
    public int counter = 0;
    /**
     * Frame index within the current tile for moves, index into offsets for bob, and a toggle
     * between 0 and -1 for flash.
     */
    public int step=0;
    /**
     * Ten vertical pixel offsets played by bob; this is one static table, so each bob event that
     * initializes replaces it for every bob still running.
     */
    public static int[] offsets = new int[10];
    /**
     * Number of tiles a move covers.
     */
    private int span;
    /**
     * Value of step at which the tile coordinate changes, so the logical position switches partway
     * through the pixel slide.
     */
    private int midStep;
    /**
     * Frames spent per tile; step wraps to 0 when it reaches this.
     */
    private int stepCount;
    /**
     * Pixels moved per frame; one tile is 16 pixels.
     */
    private int stepSize;
    /**
     * Tiles added to the tile coordinate each time step equals midStep.
     */
    private int extraStep;
    /**
     * Unit or entity being moved or animated, the attacker for skill events, or a holder whose
     * name supplies text for dialogs.
     */
    public Player2 unit=null;
    /**
     * Move direction: 0 decreases y, 1 increases x, 2 increases y, 3 decreases x.
     */
    private byte direction;
    /**
     * One-time setup flag for bob, moveCursor and showTimedEffect, which do their first-run work
     * only while it is 0.
     */
    private int initialized = 0;
    /**
     * Tile rectangle of an area effect or test; for type 27 areaX and areaY are the destination
     * tile, and for skills 107 and 109 they are the top-left corner of a 3x3 block.
     */
    public int areaX;
    public int areaY;
    public int areaH;
    public int areaW;
    /**
     * Image index for the area entity built by showTimedEffect; bob compares it with 7 to choose
     * its table. Defaults to 8.
     */
    public byte variant = 8;
    /**
     * Lower edge of the delay band a gate releases; set from value for types 9, 14, 16, 20, 21 and
     * 22.
     */
    private int releaseDelay;  

    /**
     * Creates an event with no movement setup; callers fill unit, subject or area fields
     * afterwards as needed.
     */
    public ActionEvent(byte type, int delay, int counter) {
        this.type = type;
        this.delay = delay;
        this.counter = counter;
    }

    /**
     * Creates a move event and runs computeSteps at once, so counter must be positive whenever
     * span is nonzero, and it may be rounded down to a multiple of span.
     */
    public ActionEvent(byte type, int delay, Player2 unit, byte direction, int span, int counter) {
        this.type = type;
        this.delay = delay;
        this.unit = unit;
        this.direction = direction;
        this.span = span;
        this.counter = counter;
        computeSteps(this);
    }

    /**
     * Scratch values for the second, vertical leg of a move, written by computeMove and read right
     * after by scheduleMoveOut and scheduleMoveIn; both reset them first so a zero vertical
     * distance yields a zero-span, zero-frame leg.
     */
    private static int nextStart;
    private static byte nextDir;
    private static byte nextSteps;
    private static byte nextFrames;

    /**
     * 将ActionEvent序列化到数据流
     */
    public static final void write(DataOutputStream dos, ActionEvent evt) {
        try {
            dos.writeByte(evt.type);
            dos.writeShort(evt.delay);
            dos.writeShort(evt.value);
            dos.writeByte(evt.arg1);
            dos.writeByte(evt.arg2);
            dos.writeByte(evt.arg3);
            dos.writeByte(evt.arg4);
            dos.writeByte(0);
        } catch (Exception ignored) {
        }
    }

    /**
     * 从字节数组解析ActionEvent
     */
    public static final ActionEvent parse(byte[] data) {
        ActionEvent evt = null;
        byte type = data[0];

        try {
            evt = new ActionEvent(type, 0, 0);
        } catch (Exception ignored) {
        }

        byte[] buffer = new byte[9];
        System.arraycopy(data, 1, buffer, 0, 9);
        decode(buffer, evt);
        return evt;
    }

    /**
     * 派发执行ActionEvent
     */
    public static final void dispatch(ActionEvent evt) {
        // A delay of 3 returns on the first three calls and runs the handler on the fourth.
        if (evt.delay > 0) {
            evt.delay--;
            return;
        }

        switch (evt.type) {
            case 1:
                flash(evt);
                break;

            case 2:
                stepMove(evt);
                break;

            case 3:
                bob(evt);
                break;

            case 4:
                followSubject(evt);
                break;

            case 5:
                placeCursor(evt);
                break;

            case 6:
                moveCursor(evt);
                break;

            case 7:
                showDialog(evt);
                break;

            case 9:
                checkAllClear(evt);
                break;

            case 13:
                moveAndRemove(evt);
                break;

            case 14:
                openChoice(evt);
                break;

            case 16:
                checkCondition(evt);
                break;

            case 17:
                changeStat(evt);
                break;

            case 18:
                setEpilogue(evt);
                break;

            case 19:
                showTimedEffect(evt);
                break;

            case 20:
                checkInArea(evt);
                break;

            case 21:
                checkAdjacent(evt);
                break;

            case 22:
                checkTurn(evt);
                break;

            case 23:
                setChapterPhase(evt);
                break;

            case 24:
                scheduleMoveOut(evt);
                break;

            case 25:
                setVictoryText(evt);
                break;

            case 26:
                levelUp(evt);
                break;

            case 27:
                scheduleMoveIn(evt);
                break;

            // Every other code, including 8, 10, 11, 12 and 15, is treated as a skill number;
            // useSkill always adds the event to finished.
            default:
                evt.useSkill(evt.type);
        }
    }

    /**
     * 解码字节数组为ActionEvent
     */
    public static final boolean decode(byte[] data, ActionEvent evt) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            evt.delay = dis.readShort();
            evt.value = dis.readShort();
            evt.arg1 = dis.readByte();
            evt.arg2 = dis.readByte();
            evt.arg3 = dis.readByte();
            evt.arg4 = dis.readByte();
        } catch (Exception ignored) {
            return false;
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (bais != null) {
                    bais.close();
                }
            } catch (Exception ignored) {
            }
        }

        // Types missing from this switch, such as 5, 17, 25 and the skill codes, keep only the raw
        // args, which their handlers read directly. Unit ids are resolved here through
        // Player2.findById, so the lookup sees the units that exist when the record is decoded.
        switch (evt.type) {
            case 1:
                evt.counter = evt.value;
                evt.subject = Player2.findById(evt.arg1);
                break;

            case 2:
            // Move types: value is the frame budget, arg1 the unit, arg2 the direction and arg3
            // the tile span; computeSteps then derives the per-frame values.
            case 6:
            case 13:
                evt.counter = evt.value;
                evt.unit = Player2.findById(evt.arg1);
                evt.direction = evt.arg2;
                evt.span = evt.arg3;
                computeSteps(evt);
                break;

            case 4:
                evt.subject = Player2.findById(evt.arg1);
                break;

            case 7:
                evt.counter = evt.value;
                evt.subject = Player2.findById(evt.arg1);
                evt.unit = Player2.findById(evt.arg2);
                break;

            case 9:
                evt.releaseDelay = evt.value;
                break;

            case 10:
            case 12:
                evt.unit = Player2.findById(evt.arg1);
                evt.direction = evt.arg2;
                break;

            case 14:
                evt.releaseDelay = evt.value;
                break;

            case 16:
                evt.releaseDelay = evt.value;
                break;

            case 18:
                evt.counter = evt.value;
                evt.unit = Player2.findById(evt.arg1);
                break;

            case 19:
                evt.counter = evt.value;
                evt.areaX = evt.arg1;
                evt.areaY = evt.arg2;
                evt.areaW = evt.arg3;
                evt.areaH = evt.arg4;
                break;

            case 20:
                evt.releaseDelay = evt.value;
                evt.areaX = evt.arg2;
                evt.areaY = evt.arg3;
                // arg4 packs width and height as width*10+height, so 34 gives areaW 3 and areaH 4;
                // arg1 stays raw as the unit id checkInArea looks up.
                byte hw = evt.arg4;
                evt.areaW = hw / 10;
                evt.areaH = hw % 10;
                break;

            case 21:
                evt.releaseDelay = evt.value;
                break;

            case 22:
                evt.releaseDelay = evt.value;
                break;

            case 23:
                // A nonzero value delays the phase change until the 12th run of setChapterPhase;
                // zero makes it apply on its first run, since counter drops to -1.
                if (evt.value != 0) {
                    evt.counter = 12;
                } else {
                    evt.counter = 0;
                }
                break;

            case 24:
                evt.subject = Player2.findById(evt.arg1);
                break;

            case 27:
                // areaX and areaY are the destination tile that computeMove measures the subject's
                // distance from.
                evt.subject = Player2.findById(evt.arg1);
                evt.areaX = evt.arg2;
                evt.areaY = evt.arg3;
        }

        return true;
    }

    /**
     * 计时事件 - 倒计时并检查死亡
     */
    private static final void flash(ActionEvent evt) {
        evt.counter--;
        evt.step--;
        // Wraps -2 back to 0, so step cycles 0, -1, 0, -1.
        if (evt.step < -1) {
            evt.step = 0;
        }

        if (evt.subject.hp > 0) {
            if (evt.step < 0) {
                evt.subject.alive = false;
            } else {
                evt.subject.alive = true;
            }
        }

        if (evt.counter <= 0) {
            if (evt.subject.hp > 0) {
                evt.subject.alive = true;
            } else if (evt.subject.alive) {
                spawnCorpse(evt.subject);
            }

            finished.addElement(evt);
        } else if (evt.counter <= 0) {
            finished.addElement(evt);
        }
    }

    /**
     * 生成尸体
     */
    private static final void spawnCorpse(Player2 unit) {
        // Only kind-0 units still flagged alive get a corpse; alive is cleared below, so a second
        // call for the same unit does nothing.
        if (unit.kind != 0) return;
        if (!unit.alive) return;

        if (unit.hp <= 0) {
            // The corpse is a kind-3 entity with image 2 on the downed unit's tile.
            Player2 corpse = new Player2((byte) 3);
            corpse.imageIndex = 2;
            corpse.posX = unit.posX;
            corpse.posY = unit.posY;
            // Pixel position is the tile coordinate times 16, so tile 5 maps to pixel 80.
            corpse.pixelX = unit.posX << 4;
            corpse.pixelY = unit.posY << 4;
            Player2.players.addElement(corpse);

            // A type-13 event with delay 4, span 0 and counter 1 never moves the entity and
            // removes it on its only frame, so the corpse disappears on the fifth dispatch.
            ActionEvent ae = new ActionEvent((byte) 13, 4, corpse, (byte) 0, 0, 1);
            queue.addElement(ae);
            unit.alive = false;
        }
    }

    /**
     * 竖直偏移动画，播完后移除单位
     */
    private static final void bob(ActionEvent evt) {
        if (evt.initialized == 0) {
            if (evt.variant == 7) {
                offsets = new int[]{1, 3, 5, 0, 0, -5, -3, -1, 0, 0};
            } else {
                offsets = new int[]{-5, -3, -1, 0, 0, 1, 3, 5, 0, 0};
            }
            evt.initialized = 1;
        }

        // Finishes without touching the unit if step is already past the table.
        if (evt.step >= offsets.length) {
            finished.addElement(evt);
            return;
        }

        evt.unit.alive = true;
        evt.unit.pixelY += offsets[evt.step];
        evt.step++;

        if (evt.step >= offsets.length) {
            Player2.players.removeElement(evt.unit);
            finished.addElement(evt);
        }
    }

    /**
     * 计算移动步数
     */
    public static final void computeSteps(ActionEvent evt) {
        if (evt.span == 0) {
            evt.step = 0;
            evt.midStep = 1;
            evt.stepCount = 1;
            evt.stepSize = 0;
            evt.extraStep = 0;
            return;
        }

        // Fewer frames than tiles: every frame is step 0 and matches midStep 0, so each frame
        // moves span*16/counter pixels and span/counter tiles; span 4 over 2 frames gives 32
        // pixels and 2 tiles per frame. counter must not be 0 here.
        if (evt.span > evt.counter) {
            evt.stepSize = evt.span * 16 / evt.counter;
            evt.stepCount = 1;
            evt.midStep = 0;
            evt.step = 0;
            evt.extraStep = evt.span / evt.counter;
        } else {
            // Rounds counter down to a multiple of span so each tile gets the same frame count;
            // counter 9 with span 2 becomes 8, giving 4 frames per tile, 4 pixels per frame and a
            // tile update at frame 2.
            if (evt.counter % evt.span != 0) {
                evt.counter -= evt.counter % evt.span;
            }

            evt.step = 0;
            evt.stepCount = evt.counter / evt.span;
            evt.midStep = evt.stepCount >> 1;
            evt.stepSize = 16 / evt.stepCount;
            evt.extraStep = 1;
        }
    }

    /**
     * 单位移动动画
     */
    private static final boolean stepMove(ActionEvent evt) {
        if (evt.counter <= 0) {
            finished.addElement(evt);
            return true;
        } else {
            if (evt.delay > 0) {
                evt.delay--;
                return false;
            }

            // Facing follows direction every frame.
            evt.unit.facing = evt.direction;
            switch (evt.direction) {
                case 0:
                    evt.unit.pixelY -= evt.stepSize;
                    if (evt.step == evt.midStep) {
                        evt.unit.posY -= evt.extraStep;
                    }
                    break;

                case 1:
                    evt.unit.pixelX += evt.stepSize;
                    if (evt.step == evt.midStep) {
                        evt.unit.posX += evt.extraStep;
                    }
                    break;

                case 2:
                    evt.unit.pixelY += evt.stepSize;
                    if (evt.step == evt.midStep) {
                        evt.unit.posY += evt.extraStep;
                    }
                    break;

                case 3:
                    evt.unit.pixelX -= evt.stepSize;
                    if (evt.step == evt.midStep) {
                        evt.unit.posX -= evt.extraStep;
                    }
            }

            // step cycles through 0 to stepCount-1, one cycle per tile.
            ++evt.step;
            if (evt.step >= evt.stepCount) {
                evt.step = 0;
            }

            evt.counter--;
            // Kind-0 units swap walking frames whenever counter becomes even, that is every second
            // frame.
            if ((evt.counter & 1) == 0 && evt.unit.kind == 0) {
                evt.unit.animPhase = 1 - evt.unit.animPhase;
            }

            if (evt.counter <= 0) {
                finished.addElement(evt);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Type-13 handler: moves an entity such as a projectile, wave or corpse and removes it from
     * Player2.players when the move ends; stepMove has already finished the event.
     */
    private static final void moveAndRemove(ActionEvent evt) {
        if (stepMove(evt)) {
            Player2.players.removeElement(evt.unit);
        }

    }

    /**
     * Type-6 handler: on the first run snaps the cursor to the followed unit's tile, if there is
     * one, then moves the event's unit, which scheduleMoveOut sets to Player2.cursor.
     */
    private static final void moveCursor(ActionEvent evt) {
        if (evt.initialized == 0) {
            if (Player2.followedUnit != null) {
                Player2.setCursor(Player2.followedUnit.posX, Player2.followedUnit.posY);
            }
            evt.initialized = 1;
        }

        if (stepMove(evt)) {
            finished.addElement(evt);
        }

    }

    /**
     * Makes subject the followed unit and finishes in the same tick.
     */
    private static final void followSubject(ActionEvent evt) {
        Player2.followUnit(evt.subject);
        finished.addElement(evt);
    }

    /**
     * Places the cursor at the raw arg1 and arg2 tile coordinates from the record.
     */
    private static final void placeCursor(ActionEvent evt) {
        Player2.setCursor(evt.arg1, evt.arg2);
        finished.addElement(evt);
    }

    /**
     * Opens the dialog: subject becomes the followed unit and has its animPhase flipped, and unit
     * becomes the shown text holder. With both present the speaker is subject's heroId; otherwise
     * speakerId is 0 and textTimer takes counter, which levelUp relies on for its 10-tick notices
     * that have no subject.
     */
    private static final void showDialog(ActionEvent evt) {
        Player2.followedUnit = null;
        if (evt.subject != null) {
            Player2.followedUnit = evt.subject;
            evt.subject.animPhase = 1 - evt.subject.animPhase;
        }

        if (evt.unit != null) {
            Player2.shownText = evt.unit;
        }

        if (evt.subject != null && evt.unit != null) {
            Player2.speakerId = evt.subject.heroId;
        } else {
            Player2.speakerId = 0;
            Player2.textTimer = evt.counter;
        }

        Player2.dialogOpen = true;
        finished.addElement(evt);
    }

    /**
     * 技能/攻击结算：扣除或恢复属性，生成效果、飘字和经验事件
     */
    public final void useSkill(byte skill) {
        if (this.unit != null && this.unit.hp > 0 && this.unit.target != null && this.unit.target.hp > 0) {
            this.unit.pose = 1;
            String text = "";
            int hits = 0;
            int resultDelay = 0;
            switch (skill) {
                case 10: {
                    ActionEvent area = new ActionEvent((byte) 19, 0, 8);
                    area.areaX = this.unit.target.posX;
                    area.areaY = this.unit.target.posY;
                    area.areaW = 1;
                    area.areaH = 1;
                    area.variant = 0;
                    // Damage is attack minus defense cast to byte, floored at 1, so attack 5
                    // against defense 9 still deals 1.
                    byte damage = (byte) (this.unit.attackPower - this.unit.target.defense);
                    if (damage <= 0) {
                        damage = 1;
                    }
                    this.unit.target.hp -= damage;
                    text = "\u4f53 -" + damage;
                    queue.addElement(area);
                    break;
                }

                case 12: {
                    Player2 arrow = new Player2((byte) 3);
                    arrow.facing = this.unit.facing;
                    arrow.posX = this.unit.target.posX;
                    arrow.posY = this.unit.target.posY;
                    // The projectile starts on the tile next to the target on the attacker's side,
                    // e.g. facing 0 puts it one row below, then travels one tile over 4 frames
                    // onto the target before type 13 removes it.
                    if (this.unit.facing == 0) {
                        arrow.posY++;
                    } else if (this.unit.facing == 1) {
                        arrow.posX--;
                    } else if (this.unit.facing == 2) {
                        arrow.posY--;
                    } else if (this.unit.facing == 3) {
                        arrow.posX++;
                    }
                    arrow.pixelX = arrow.posX << 4;
                    arrow.pixelY = arrow.posY << 4;
                    arrow.imageIndex = 1;
                    byte damage = (byte) (this.unit.attackPower - this.unit.target.defense);
                    if (damage <= 0) {
                        damage = 1;
                    }
                    text = "\u4f53 -" + damage;
                    this.unit.target.hp -= damage;
                    this.counter = offsets.length;
                    ActionEvent ae = new ActionEvent((byte) 13, 0, arrow, this.unit.facing, 1, 4);
                    Player2.players.addElement(arrow);
                    queue.addElement(ae);
                    break;
                }

                case 100: {
                    Player2 effect = new Player2((byte) 6);
                    effect.posX = this.unit.target.posX;
                    effect.posY = this.unit.target.posY;
                    effect.pixelX = effect.posX << 4;
                    effect.pixelY = effect.posY << 4;
                    effect.imageIndex = 3;
                    text = "\u653b +5";
                    // The bonus is added only when no buff is running, so repeating the skill
                    // renews the 4-turn duration without stacking; sleep is also cleared.
                    if (this.unit.target.attackBuffTurns < 1) {
                        this.unit.target.attackPower += 5;
                    }
                    this.unit.target.attackBuffTurns = 4;
                    this.unit.target.sleepTurns = 0;
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    ActionEvent ae = new ActionEvent((byte) 3, 0, 0);
                    ae.unit = effect;
                    ae.step = 0;
                    Player2.players.addElement(effect);
                    queue.addElement(ae);
                    break;
                }

                case 101: {
                    // Queues two events of type 10, which dispatch routes back into useSkill as
                    // the basic attack, the second 20 ticks later; each reads the attacker's
                    // current target when it runs. Returning here skips the shared tail, so this
                    // event itself yields no label or experience.
                    ActionEvent first = new ActionEvent((byte) 10, 0, 0);
                    ActionEvent second = new ActionEvent((byte) 10, 20, 0);
                    first.unit = this.unit;
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    second.unit = this.unit;
                    queue.addElement(first);
                    queue.addElement(second);
                    finished.addElement(this);
                    return;
                }

                case 102: {
                    ActionEvent area = new ActionEvent((byte) 19, 0, 8);
                    area.areaX = this.unit.target.posX;
                    area.areaY = this.unit.target.posY;
                    area.areaW = 1;
                    area.areaH = 1;
                    area.variant = 4;
                    this.unit.target.hp -= 25;
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    text = "\u4f53 -25";
                    queue.addElement(area);
                    break;
                }

                case 103: {
                    Player2 effect = new Player2((byte) 6);
                    effect.posX = this.unit.target.posX;
                    effect.posY = this.unit.target.posY;
                    effect.pixelX = effect.posX << 4;
                    effect.pixelY = effect.posY << 4;
                    effect.imageIndex = 3;
                    text = "\u79fb +1";
                    // A negative moveBuffTurns adds 4 to maxMove, zero adds 2, and a positive buff
                    // only has its duration renewed to 4.
                    if (this.unit.target.moveBuffTurns < 0) {
                        this.unit.target.maxMove += 4;
                    } else if (this.unit.target.moveBuffTurns < 1) {
                        this.unit.target.maxMove += 2;
                    }
                    this.unit.target.moveBuffTurns = 4;
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    ActionEvent ae = new ActionEvent((byte) 3, 0, 0);
                    ae.unit = effect;
                    ae.step = 0;
                    Player2.players.addElement(effect);
                    queue.addElement(ae);
                    break;
                }

                case 104: {
                    // Queues a type-12 event, which useSkill runs as the projectile attack for the
                    // same attacker, and returns before the shared tail.
                    ActionEvent ae = new ActionEvent((byte) 12, 0, 0);
                    ae.unit = this.unit;
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    // Poison lasts 4 turns unless the target is faction 0 and its hero's equipment
                    // slot 2 holds item 21; heroId indexes the table 1-based.
                    if (this.unit.target.faction != 0 || Player2.equippedItems[this.unit.target.heroId - 1][2] != 21) {
                        this.unit.target.poisonTurns = 4;
                    }
                    queue.addElement(ae);
                    finished.addElement(this);
                    return;
                }

                case 105: {
                    text = "\u4f53 -25";
                    byte dx = 0;
                    byte dy = 0;
                    Player2 wave = new Player2((byte) 3);
                    wave.facing = this.unit.facing;
                    wave.posX = this.unit.posX;
                    wave.posY = this.unit.posY;
                    wave.pixelX = wave.posX << 4;
                    wave.pixelY = wave.posY << 4;
                    wave.imageIndex = 1;
                    Player2.players.addElement(wave);
                    this.counter = offsets.length;
                    // The wave entity starts on the caster's tile and travels 4 tiles over 8
                    // frames, 2 frames and 16 pixels per tile, before removal.
                    ActionEvent ae = new ActionEvent((byte) 13, 0, wave, wave.facing, 4, 8);
                    queue.addElement(ae);
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    int hitDelay = 0;
                    // 沿朝向检查前方三格
                    for (int n = 0; n < 3; n++) {
                        // dx or dy grows by one each pass, so facing 1 from (2,5) checks (3,5),
                        // (4,5) and (5,5).
                        switch (this.unit.facing) {
                            case 0:
                                dx = 0;
                                dy--;
                                break;

                            case 1:
                                dx++;
                                dy = 0;
                                break;

                            case 2:
                                dx = 0;
                                dy++;
                                break;

                            case 3:
                                dx--;
                                dy = 0;
                        }

                        Player2 hit = Player2.unitAt((byte) (this.unit.posX + dx), (byte) (this.unit.posY + dy));
                        // Only units sharing the target's faction are hit; damage is 25, floored
                        // so hp stops at 0.
                        if (hit != null && hit.faction != this.unit.target.faction) {
                            hit = null;
                        }

                        if (hit != null) {
                            if (hit.hp > 25) {
                                hit.hp -= 25;
                            } else {
                                hit.hp = 0;
                            }

                            // The target gets its label from the shared tail, so here it only
                            // pushes later labels back 20 ticks; other hit units get a label and
                            // flash at the current hitDelay, staggered 20 ticks apart.
                            if (hit.posX == this.unit.target.posX && hit.posY == this.unit.target.posY) {
                                hitDelay += 20;
                            } else {
                                Player2 label = new Player2((byte) 4);
                                label.posX = hit.posX;
                                label.posY = hit.posY;
                                label.pixelX = label.posX << 4;
                                label.pixelY = label.posY << 4;
                                label.name = text;
                                label.alive = false;
                                Player2.players.addElement(label);
                                ActionEvent labelEvt = new ActionEvent((byte) 3, hitDelay, 0);
                                labelEvt.unit = label;
                                labelEvt.step = 0;
                                queue.addElement(labelEvt);
                                ActionEvent flashEvt = new ActionEvent((byte) 1, hitDelay, 4);
                                flashEvt.subject = hit;
                                queue.addElement(flashEvt);
                                hitDelay += 20;
                            }
                        }
                    }
                    break;
                }

                case 106: {
                    Player2 effect = new Player2((byte) 6);
                    effect.posX = this.unit.target.posX;
                    effect.posY = this.unit.target.posY;
                    effect.pixelX = effect.posX << 4;
                    effect.pixelY = effect.posY << 4;
                    effect.imageIndex = 3;
                    text = "\u4f53 +30";
                    // Healing is maxHp minus hp cast to byte and capped at 30, so a unit at 80 of
                    // 100 gains 20.
                    byte heal = (byte) (this.unit.target.maxHp - this.unit.target.hp);
                    if (heal > 30) {
                        heal = 30;
                    }
                    this.unit.target.hp += heal;
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    ActionEvent ae = new ActionEvent((byte) 3, 0, 0);
                    ae.unit = effect;
                    ae.step = 0;
                    Player2.players.addElement(effect);
                    queue.addElement(ae);
                    break;
                }

                case 107: {
                    ActionEvent area = new ActionEvent((byte) 19, 0, 8);
                    // The 3x3 block has this event's own areaX and areaY as its top-left corner,
                    // not the target's tile.
                    area.areaX = this.areaX;
                    area.areaY = this.areaY;
                    area.areaW = 3;
                    area.areaH = 3;
                    area.variant = 4;
                    queue.addElement(area);
                    text = "\u4f53 -25";
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    for (int x = area.areaX; x < area.areaX + 3; x++) {
                        for (int y = area.areaY; y < area.areaY + 3; y++) {
                            // The target takes 25 with its label left to the tail; other units of
                            // the target's faction take 25 each, with labels and flashes staggered
                            // 20 ticks per hit.
                            if (x == this.unit.target.posX && y == this.unit.target.posY) {
                                this.unit.target.hp -= 25;
                            } else {
                                Player2 hit = Player2.unitAt((byte) x, (byte) y);
                                if (hit != null && hit.faction != this.unit.target.faction) {
                                    hit = null;
                                }

                                if (hit != null) {
                                    hit.hp -= 25;
                                    hits++;
                                    Player2 label = new Player2((byte) 4);
                                    label.posX = (byte) x;
                                    label.posY = (byte) y;
                                    label.pixelX = label.posX << 4;
                                    label.pixelY = label.posY << 4;
                                    label.name = text;
                                    label.alive = false;
                                    Player2.players.addElement(label);
                                    ActionEvent labelEvt = new ActionEvent((byte) 3, 20 * hits, 0);
                                    ActionEvent flashEvt = new ActionEvent((byte) 1, 20 * hits, 4);
                                    flashEvt.subject = hit;
                                    queue.addElement(flashEvt);
                                    labelEvt.unit = label;
                                    labelEvt.step = 0;
                                    queue.addElement(labelEvt);
                                }
                            }
                        }
                    }
                    // One more step puts the tail's target label after every extra label: two
                    // extra hits show at 20 and 40 ticks, and the target's at 60.
                    hits++;
                    resultDelay = hits * 20;
                    break;
                }

                case 108: {
                    ActionEvent area = new ActionEvent((byte) 19, 0, 24);
                    area.areaX = this.unit.target.posX;
                    area.areaY = this.unit.target.posY;
                    area.areaW = 1;
                    area.areaH = 1;
                    area.variant = 3;
                    queue.addElement(area);
                    text = "\u79fb\u52a8\u529b\u6ee1";
                    // Refills movement points to maxMove and clears freeze; its area effect lasts
                    // 24 ticks instead of 8.
                    this.unit.target.movePoints = this.unit.target.maxMove;
                    this.unit.target.freezeTurns = 0;
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    break;
                }

                case 109:
                    text = "\u4f53 +40";
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    // 十字形范围治疗
                    for (int x = this.areaX; x < this.areaX + 3; x++) {
                        for (int y = this.areaY; y < this.areaY + 3; y++) {
                            // Only cells in the middle row or middle column, five of the nine, are
                            // covered.
                            if (y == this.areaY + 1 || x == this.areaX + 1) {
                                if (this.unit.target.posX == x && this.unit.target.posY == y) {
                                    Player2 healed = this.unit.target;
                                    byte heal = (byte) (healed.maxHp - healed.hp);
                                    if (heal > 40) {
                                        heal = 40;
                                    }
                                    healed.hp += heal;
                                } else {
                                    Player2 ally = Player2.unitAt((byte) x, (byte) y);
                                    // Unlike the damage skills, allies are picked by the caster's
                                    // faction; heals are capped at 40 and staggered 20 ticks apart
                                    // as in skill 107.
                                    if (ally != null && ally.faction != this.unit.faction) {
                                        ally = null;
                                    }

                                    if (ally != null) {
                                        byte heal = (byte) (ally.maxHp - ally.hp);
                                        if (heal > 40) {
                                            heal = 40;
                                        }
                                        ally.hp += heal;
                                        hits++;
                                        Player2 label = new Player2((byte) 4);
                                        label.posX = (byte) x;
                                        label.posY = (byte) y;
                                        label.pixelX = label.posX << 4;
                                        label.pixelY = label.posY << 4;
                                        label.name = text;
                                        label.alive = false;
                                        Player2.players.addElement(label);
                                        ActionEvent labelEvt = new ActionEvent((byte) 3, 20 * hits, 0);
                                        ActionEvent flashEvt = new ActionEvent((byte) 1, 20 * hits, 4);
                                        flashEvt.subject = ally;
                                        queue.addElement(flashEvt);
                                        labelEvt.unit = label;
                                        labelEvt.step = 0;
                                        queue.addElement(labelEvt);
                                    }
                                }
                            }
                        }
                    }
                    hits++;
                    resultDelay = hits * 20;
                    break;

                case 110: {
                    Player2 effect = new Player2((byte) 6);
                    effect.posX = this.unit.target.posX;
                    effect.posY = this.unit.target.posY;
                    effect.pixelX = effect.posX << 4;
                    effect.pixelY = effect.posY << 4;
                    effect.imageIndex = 7;
                    // A faction-0 hero with item 22 in equipment slot 2 is unaffected and gets a
                    // different label; others sleep for 4 turns. Skill 112 follows the same
                    // pattern with item 23 and freezeTurns.
                    if (this.unit.target.faction == 0 && Player2.equippedItems[this.unit.target.heroId - 1][2] == 22) {
                        text = "\u65e0\u6548";
                    } else {
                        text = "\u50ac\u7720";
                        this.unit.target.sleepTurns = 4;
                    }
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    ActionEvent ae = new ActionEvent((byte) 3, 0, 0);
                    ae.unit = effect;
                    ae.step = 0;
                    Player2.players.addElement(effect);
                    queue.addElement(ae);
                    break;
                }

                case 111: {
                    ActionEvent area = new ActionEvent((byte) 19, 0, 24);
                    area.areaX = this.unit.target.posX;
                    area.areaY = this.unit.target.posY;
                    area.areaW = 1;
                    area.areaH = 1;
                    area.variant = 8;
                    queue.addElement(area);
                    this.unit.target.hp -= 10;
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    // The 10 damage always applies; moveBuffTurns becomes -4 unless the target is
                    // a faction-0 hero holding item 24 in slot 2.
                    if (this.unit.target.faction != 0 || Player2.equippedItems[this.unit.target.heroId - 1][2] != 24) {
                        this.unit.target.moveBuffTurns = -4;
                    }
                    text = "\u4f53 -10";
                    break;
                }

                case 112: {
                    Player2 effect = new Player2((byte) 6);
                    effect.posX = this.unit.target.posX;
                    effect.posY = this.unit.target.posY;
                    effect.pixelX = effect.posX << 4;
                    effect.pixelY = effect.posY << 4;
                    effect.imageIndex = 7;
                    if (this.unit.target.faction == 0 && Player2.equippedItems[this.unit.target.heroId - 1][2] == 23) {
                        text = "\u65e0\u6548";
                    } else {
                        text = "\u51b0\u51bb";
                        this.unit.target.freezeTurns = 4;
                    }
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    ActionEvent ae = new ActionEvent((byte) 3, 0, 0);
                    ae.unit = effect;
                    ae.step = 0;
                    Player2.players.addElement(effect);
                    queue.addElement(ae);
                    break;
                }

                case 113: {
                    Player2 effect = new Player2((byte) 6);
                    effect.posX = this.unit.target.posX;
                    effect.posY = this.unit.target.posY;
                    effect.pixelX = effect.posX << 4;
                    effect.pixelY = effect.posY << 4;
                    effect.imageIndex = 3;
                    text = "\u9632 +1";
                    // Defense rises by 1 only when no defense buff is running; otherwise the
                    // duration is just renewed to 4.
                    if (this.unit.target.defenseBuffTurns < 1) {
                        this.unit.target.defense++;
                    }
                    this.unit.target.defenseBuffTurns = 4;
                    this.unit.energy -= Player2.skillCosts[skill - 100];
                    ActionEvent ae = new ActionEvent((byte) 3, 0, 0);
                    ae.unit = effect;
                    ae.step = 0;
                    Player2.players.addElement(effect);
                    queue.addElement(ae);
                    break;
                }
            }

            // Shared tail: the label entity starts hidden and appears when its type-3 bob starts
            // after resultDelay ticks, alongside a 4-tick flash on the target.
            Player2 label = new Player2((byte) 4);
            label.posX = this.unit.target.posX;
            label.posY = this.unit.target.posY;
            label.pixelX = label.posX << 4;
            label.pixelY = label.posY << 4;
            label.name = text;
            label.alive = false;
            Player2.players.addElement(label);
            ActionEvent labelEvt = new ActionEvent((byte) 3, resultDelay, 0);
            labelEvt.unit = label;
            labelEvt.step = 0;
            queue.addElement(labelEvt);
            ActionEvent flashEvt = new ActionEvent((byte) 1, resultDelay, 4);
            flashEvt.subject = this.unit.target;
            queue.addElement(flashEvt);
            // This type-17 event runs 10 ticks after the label and calls changeStat with kind 0,
            // so setStat gets the attacker's heroId, index 16 and amount 0.
            ActionEvent statEvt = new ActionEvent((byte) 17, resultDelay + 10, 0);
            statEvt.arg1 = this.unit.heroId;
            statEvt.value = 0;
            statEvt.arg2 = 0;
            statEvt.arg3 = 16;
            queue.addElement(statEvt);
            // Experience is kept only for heroIds within the experience table and units below
            // level 12: 2 points when the target is down, otherwise 1.
            if (this.unit.heroId <= Player2.experience.length && this.unit.level < 12) {
                if (this.unit.target.hp <= 0) {
                    Player2.experience[this.unit.heroId - 1] += 2;
                } else {
                    Player2.experience[this.unit.heroId - 1]++;
                }
                Player2.lastExpHero = this.unit.heroId;
            }
            finished.addElement(this);
            return;
        }

        finished.addElement(this);
    }

    /**
     * Shows a hop effect and a label over unit, then queues a notice for each skill table entry
     * whose class equals the unit's heroClass and whose minimum level equals its current level.
     * Notices are type-7 dialog events 10 ticks apart starting at 10, each with a fresh kind-1
     * holder with heroId 99 whose name carries the hero name and the skill name.
     */
    private static final void levelUp(ActionEvent evt) {
        Player2 effect = new Player2((byte) 6);
        effect.posX = evt.unit.posX;
        effect.posY = evt.unit.posY;
        effect.pixelX = effect.posX << 4;
        effect.pixelY = effect.posY << 4;
        effect.imageIndex = 3;
        ActionEvent ae = new ActionEvent((byte) 3, 0, 0);
        ae.unit = effect;
        ae.step = 0;
        Player2.players.addElement(effect);
        queue.addElement(ae);
        String text = "\u5347\u7ea7";
        Player2 textEntity = new Player2((byte) 4);
        textEntity.posX = evt.unit.posX;
        textEntity.posY = evt.unit.posY;
        textEntity.pixelX = textEntity.posX << 4;
        textEntity.pixelY = textEntity.posY << 4;
        textEntity.name = text;
        textEntity.alive = false;
        Player2.players.addElement(textEntity);
        ae = new ActionEvent((byte) 3, 0, 0);
        ae.unit = textEntity;
        ae.step = 0;
        queue.addElement(ae);
        int spawnDelay = 10;

        for (int i = 0; i < Player2.skillClasses.length; ++i) {
            if (evt.unit.heroClass == Player2.skillClasses[i] && evt.unit.level == Player2.skillMinLevels[i]) {
                ae = new ActionEvent((byte) 7, spawnDelay, 10);
                ae.subject = null;
                ae.unit = new Player2((byte) 1);
                ae.unit.heroId = 99;
                ae.unit.name = Player2.getHeroName(evt.unit.heroId) + " \u5b66\u4f1a " + Player2.skillNames[i];
                queue.addElement(ae);
                spawnDelay += 10;
            }
        }

        finished.addElement(evt);
    }

    /**
     * Runs in two phases across ticks. While Player2.choiceMade is false the event stays pending,
     * and each tick rebuilds the choices from the names of units with ids firstTextId to
     * firstTextId+count-1, opens the dialog, and adds 1 to every pending delay between 1 and 9999,
     * cancelling one tick of dispatch's countdown for them. Once choiceMade is set, it closes the
     * dialog and releases the branch for Player2.choiceIndex.
     */
    private static final void openChoice(ActionEvent evt) {
        byte count = evt.arg1;
        byte firstTextId = evt.arg2;
        if (!Player2.choiceMade) {
            Player2.choiceCount = count;
            Player2.dialogOpen = true;
            Player2.choices = new String[count];

            for (int i = 0; i < count; ++i) {
                Player2.choices[i] = Player2.findById(firstTextId + i).name;
            }

            Enumeration en = queue.elements();

            while (en.hasMoreElements()) {
                ActionEvent ep;
                if ((ep = (ActionEvent) en.nextElement()).delay < 10000 && ep.delay > 0) {
                    ++ep.delay;
                }
            }
        } else {
            Player2.choices = null;
            Player2.choiceMade = false;
            Player2.dialogOpen = false;
            Enumeration en = queue.elements();
            // Branches are parked in 100-tick bands from releaseDelay, one per choice. With
            // releaseDelay 1000, three choices and choiceIndex 1, threshold is 1100, so an event
            // at 1150 becomes due in 50 ticks while bands 1000-1099 and 1200-1299 stay parked.
            int threshold = evt.releaseDelay + 100 * Player2.choiceIndex;
            // choiceIndex is reset only after threshold has been computed from it.
            Player2.choiceIndex = 0;

            while (en.hasMoreElements()) {
                ActionEvent ep;
                if ((ep = (ActionEvent) en.nextElement()).delay >= evt.releaseDelay && ep.delay < evt.releaseDelay + 100 * Player2.choiceCount
                        && ep.delay >= threshold && ep.delay < threshold + 100) {
                    ep.delay -= threshold;
                }
            }

            Player2.choiceCount = 0;
            finished.addElement(evt);
        }
    }

    /**
     * Stores the text holder and flags an epilogue when unit is set; textTimer and textDuration
     * always take counter.
     */
    private static final void setEpilogue(ActionEvent evt) {
        if (evt.unit != null) {
            Player2.shownText = evt.unit;
            Player2.hasEpilogue = true;
        }

        Player2.textTimer = evt.counter;
        Player2.textDuration = evt.counter;
        finished.addElement(evt);
    }

    /**
     * Shows a kind-5 area entity covering the tile rectangle with image variant for counter ticks.
     * counter drops on every call, including the first that builds the entity, so counter 8 shows
     * it for seven ticks and removes it on the eighth.
     */
    private static final void showTimedEffect(ActionEvent evt) {
        --evt.counter;
        if (evt.initialized == 0) {
            evt.initialized = 1;
            evt.unit = new Player2((byte) 5);
            evt.unit.areaWidth = evt.areaW;
            evt.unit.areaHeight = evt.areaH;
            evt.unit.areaLeft = evt.areaX;
            evt.unit.areaTop = evt.areaY;
            evt.unit.imageIndex = evt.variant;
            Player2.players.addElement(evt.unit);
        } else if (evt.counter <= 0) {
            Player2.players.removeElement(evt.unit);
            finished.addElement(evt);
        }

    }

    /**
     * Type-16 gate comparing Player2.getStat(arg1, arg2) with arg4 using operator arg3: 0 equal, 1
     * not equal, 2 at least, 3 at most, 4 greater, 5 less. A match releases the parked band; a
     * result of 999 drops the gate without releasing anything, and a miss or unknown operator
     * leaves it pending to be retested every tick.
     */
    private static final void checkCondition(ActionEvent evt) {
        byte group = evt.arg1;
        byte id = evt.arg2;
        byte op = evt.arg3;
        byte threshold = evt.arg4;
        int value;
        if ((value = Player2.getStat(group, id)) == 999) {
            finished.addElement(evt);
        } else {
            boolean matched = false;
            switch (op) {
                case 0:
                    if (value == threshold) {
                        matched = true;
                    }
                    break;

                case 1:
                    if (value != threshold) {
                        matched = true;
                    }
                    break;

                case 2:
                    if (value >= threshold) {
                        matched = true;
                    }
                    break;

                case 3:
                    if (value <= threshold) {
                        matched = true;
                    }
                    break;

                case 4:
                    if (value > threshold) {
                        matched = true;
                    }
                    break;

                case 5:
                    if (value < threshold) {
                        matched = true;
                    }
            }

            if (matched) {
                releaseParked(evt);
            }

        }
    }

    /**
     * Kind 0 sets stat index of unit unitId to amount; any other kind adds amount, which may be
     * negative, to the item count at index.
     */
    private static final void changeStat(ActionEvent evt) {
        short amount = evt.value;
        byte unitId = evt.arg1;
        byte kind = evt.arg2;
        byte index = evt.arg3;
        if (kind == 0) {
            Player2.setStat(unitId, index, amount);
        } else {
            Player2.itemCounts[index] += amount;
        }

        finished.addElement(evt);
    }

    /**
     * Counts counter down and, once it reaches 0 or below, sets Player2.chapterPhase to the low
     * byte of value.
     */
    private static final void setChapterPhase(ActionEvent evt) {
        --evt.counter;
        if (evt.counter > 0) {
            return;
        }

        byte targetId = (byte) evt.value;
        finished.addElement(evt);
        Player2.chapterPhase = targetId;
    }

    /**
     * Type-20 gate: releases when unit arg1 stands inside the half-open tile rectangle; area (4,6)
     * with width 3 and height 4 covers x 4 to 6 and y 6 to 9. A missing unit drops the gate
     * unreleased, and a unit outside leaves it pending.
     */
    private static final void checkInArea(ActionEvent evt) {
        Player2 target = null;
        byte targetId = evt.arg1;
        if ((target = Player2.findById(targetId)) == null) {
            finished.addElement(evt);
            return;
        }

        int inside = 0;
        if (target.posX >= evt.areaX && target.posX < evt.areaX + evt.areaW && target.posY >= evt.areaY && target.posY < evt.areaY + evt.areaH) {
            inside = 1;
        }

        if (inside == 1) {
            releaseParked(evt);
        }

    }

    /**
     * Type-21 gate: releases when the two units' Manhattan distance is at most 1, which includes
     * sharing a tile; (3,4) and (4,4) qualify, (3,4) and (4,5) do not. Either unit missing drops
     * the gate.
     */
    private static final void checkAdjacent(ActionEvent evt) {
        Player2 source = null;
        Player2 target = null;
        byte sourceId = evt.arg1;
        byte targetId = evt.arg2;
        if ((source = Player2.findById(sourceId)) == null) {
            finished.addElement(evt);
            return;
        }

        if ((target = Player2.findById(targetId)) == null) {
            finished.addElement(evt);
            return;
        }

        int dx = source.posX - target.posX;
        if (dx < 0) {
            dx = -dx;
        }

        int dy = source.posY - target.posY;
        if (dy < 0) {
            dy = -dy;
        }

        int steps = dx + dy;
        if (steps <= 1) {
            releaseParked(evt);
        }

    }

    /**
     * Type-22 gate: releases once Player2.turnNumber is strictly above arg1, so arg1 3 releases on
     * turn 4.
     */
    private static final void checkTurn(ActionEvent evt) {
        byte targetLevel = evt.arg1;
        if (Player2.turnNumber > targetLevel) {
            releaseParked(evt);
        }

    }

    /**
     * Type-9 gate: releases once Player2.players holds no kind-0 unit of faction 1 with hp above
     * 0, which also holds when the list is empty.
     */
    private static final void checkAllClear(ActionEvent evt) {
        boolean allKnocked = true;
        Enumeration en = Player2.players.elements();

        while (en.hasMoreElements()) {
            Player2 unit;
            if ((unit = (Player2) en.nextElement()).kind == 0 && unit.faction == 1 && unit.hp > 0) {
                allKnocked = false;
                break;
            }
        }

        if (allKnocked) {
            releaseParked(evt);
        }

    }

    /**
     * Makes parked events due by subtracting releaseDelay from every queued delay in
     * [releaseDelay, releaseDelay+100): with releaseDelay 500, an event at 530 now waits 30 ticks,
     * while 499 and 600 are untouched. Then finishes the gate.
     */
    private static final void releaseParked(ActionEvent evt) {
        Enumeration en = queue.elements();

        while (en.hasMoreElements()) {
            ActionEvent ep;
            if ((ep = (ActionEvent) en.nextElement()).delay >= evt.releaseDelay && ep.delay < evt.releaseDelay + 100) {
                ep.delay -= evt.releaseDelay;
            }
        }

        finished.addElement(evt);
    }

    /**
     * Type-24 handler: queues two type-6 legs that move Player2.cursor to the subject's tile,
     * horizontal first and vertical second. Since dispatch only gets here once delay is 0, the
     * first leg starts at once and the second after the first leg's frame count. Cursor (5,2) to
     * subject (2,4) gives 3 tiles left over 3 frames, then 2 tiles down starting at delay 3.
     */
    private static final void scheduleMoveOut(ActionEvent evt) {
        if (evt.subject != null) {
            nextStart = 0;
            nextDir = 0;
            nextSteps = 0;
            nextFrames = 0;
            computeMove(evt, false);
            ActionEvent ae0 = new ActionEvent((byte) 6, evt.delay, Player2.cursor, evt.direction, evt.span, evt.counter);
            ActionEvent ae1 = new ActionEvent((byte) 6, nextStart, Player2.cursor, nextDir, nextSteps, nextFrames);
            queue.addElement(ae0);
            queue.addElement(ae1);
        }

        finished.addElement(evt);
    }

    /**
     * Type-27 handler: like scheduleMoveOut but moves subject itself to the areaX, areaY tile and
     * makes it Player2.selectedUnit; subject (2,4) to (5,4) gives a 3-tile move right and an empty
     * vertical leg.
     */
    private static final void scheduleMoveIn(ActionEvent evt) {
        if (evt.subject != null) {
            nextStart = 0;
            nextDir = 0;
            nextSteps = 0;
            nextFrames = 0;
            computeMove(evt, true);
            ActionEvent ae0 = new ActionEvent((byte) 2, evt.delay, evt.subject, evt.direction, evt.span, evt.counter);
            ActionEvent ae1 = new ActionEvent((byte) 2, nextStart, evt.subject, nextDir, nextSteps, nextFrames);
            Player2.selectedUnit = evt.subject;
            queue.addElement(ae0);
            queue.addElement(ae1);
        }

        finished.addElement(evt);
    }

    /**
     * Puts the horizontal leg in evt and the vertical leg in the static next fields, one frame per
     * tile. The distance runs from subject to cursor when outward, or from areaX, areaY to subject
     * when inward, so a positive dx means the mover is right of its goal and must go left. When dx
     * is 0 evt keeps its own direction, span and counter, which are 0 after parse. Distances pass
     * through byte casts, so spans above 127 wrap.
     */
    private static final void computeMove(ActionEvent evt, boolean inward) {
        int dx;
        int dy;
        if (!inward) {
            Player2 center;
            dx = (center = Player2.cursor).posX - evt.subject.posX;
            dy = center.posY - evt.subject.posY;
        } else {
            dx = evt.subject.posX - evt.areaX;
            dy = evt.subject.posY - evt.areaY;
        }

        if (dx > 0) {
            evt.direction = 3;
            evt.span = (byte) dx;
            evt.counter = (byte) evt.span;
        } else if (dx < 0) {
            evt.direction = 1;
            evt.span = (byte) (-dx);
            evt.counter = (byte) evt.span;
        }

        // The vertical leg starts once the horizontal one has had its counter frames.
        nextStart = evt.delay + evt.counter;
        if (dy > 0) {
            nextDir = 0;
            nextSteps = (byte) dy;
            nextFrames = nextSteps;
        } else if (dy < 0) {
            nextDir = 2;
            nextSteps = (byte) (-dy);
            nextFrames = nextSteps;
        }

    }

    /**
     * Stores arg1 as the victory text id and finishes at once.
     */
    private static final void setVictoryText(ActionEvent evt) {
        byte textId = evt.arg1;
        Player2.victoryTextId = textId;
        finished.addElement(evt);
    }

    /**
     * Replaces the queue with events read from stream as consecutive 10-byte records. The inner
     * loop keeps reading until the buffer is full or read returns 0 or -1. The stream is closed
     * after a normal end; an exception stops loading silently but keeps the events already queued.
     */
    public static final void loadAll(InputStream stream) {
        queue.removeAllElements();
        byte[] data = new byte[10];
        int len = 0;

        try {
            while (len >= 0) {
                int n = 0;

                for (len = 0; len < 10 && (n = stream.read(data, len, 10 - len)) > 0; len += n) {
                }

                // n below 0 means end of stream arrived before the record was complete, either
                // cleanly after the last record or partway through one, whose bytes are then
                // dropped.
                if (n < 0 || len < 0) {
                    break;
                }

                ActionEvent ae = parse(data);
                queue.addElement(ae);
            }

            stream.close();
            System.gc();
        } catch (Exception ignored) {
        }

    }
}
