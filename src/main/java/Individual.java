/*
 * Models one avatar: five worn items taken from a shared item table, progress through that table
 * as points are spent, coins and score, per-tag collection counts, and a set of per-round question
 * flags. spend and advanceBy move currentIndex along the table and count each row reached in
 * pendingCount. listNames, applyPending and the static bit set later read those rows to mark items
 * as new. draw layers three body frames and five item sprites from the sprites array, using
 * generation, slot and slotGene. save/load keep a binary record, writeState/readState exchange a
 * keyed Hashtable, and mergeFrom, mergeCounts and syncScore reconcile this avatar with another
 * copy.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Individual {
    /**
     * Body frame sprite ids indexed as [layer][generation][slot]. draw paints layer 0 first, layer
     * 1 over the back items, and layer 2, the animated one, before the front items. Each id plus
     * one is its mirrored sprite. generation and slot must both be 0 or 1 to index this table.
     */
    private static final int[][][] FRAME_BOUNDS = {{{63, 65}, {135, 137}}, {{59, 61}, {131, 133}}, {{55, 57}, {127, 129}}};
    /**
     * String ids of the five category base names, indexed by category and read by getBaseName.
     */
    private static final int[] STRING_IDS = {63, 64, 61, 62, 65};
    /**
     * One row per item, in unlock order. Column 0 is the day from which the item can be earned and
     * column 1 its cost in points. For generation 0, columns 2 to 5 hold the name string id,
     * sprite id, category (0 to 4) and the value read by getSlotValue; columns 6 to 9 hold the
     * same for generation 1. A sprite id of -1 makes draw use a fixed fallback, and 0 draws
     * nothing.
     */
    private static final int[][] GENE_TABLE = {{1, 0, 95, 0, 0, 1, 95, 0, 0, 2}, {1, 0, 79, 69, 1, 3, 109, 143, 1, 3}, {1, 0, 66, 91, 2, 3, 96, 163, 2, 1}, {1, 0, 73, 79, 3, 1, 103, 151, 3, 3}, {1, 0, 84, 105, 4, 3, 114, 177, 4, 1}, {1, 0, 88, 113, 0, 1, 88, 185, 0, 1}, {1, 315, 68, 95, 2, 1, 98, 167, 2, 1}, {1, 315, 72, 77, 3, 2, 102, 149, 3, 1}, {1, 400, 82, 75, 1, 1, 112, 147, 1, 3}, {1, 400, 83, 103, 4, 2, 113, 175, 4, 1}, {1, 400, 91, 119, 0, 1, 91, 191, 0, 1}, {1, 400, -2, -1, 2, 3, -2, -1, 2, 3}, {1, 400, -2, -1, 3, 1, -2, -1, 3, 1}, {2, 530, 80, 71, 1, 2, 110, 141, 1, 2}, {2, 530, 85, 107, 4, 1, 115, 179, 4, 3}, {2, 673, -2, 85, 3, 2, -2, 157, 3, 3}, {2, 673, 92, 121, 0, 2, 92, 193, 0, 2}, {2, 673, 69, 97, 2, 3, 99, 169, 2, 2}, {2, 673, -2, -1, 0, 2, -2, -1, 0, 2}, {2, 673, -2, -1, 3, 3, -2, -1, 3, 2}, {3, 660, 89, 115, 0, 3, 89, 187, 0, 3}, {3, 660, 81, 73, 1, 1, 111, 139, 1, 1}, {3, 842, 71, 101, 2, 2, 101, 173, 2, 1}, {3, 842, 76, 87, 3, 2, 106, 159, 3, 2}, {3, 842, 94, 125, 0, 3, 94, 197, 0, 3}, {3, 842, -2, -1, 2, 2, -2, -1, 2, 2}, {3, 842, -2, -1, 4, 3, -2, -1, 4, 3}, {4, 1320, 78, 67, 1, 2, 108, 145, 1, 2}, {4, 1320, 90, 117, 0, 2, 90, 189, 0, 2}, {4, 1685, 70, 99, 2, 2, 100, 171, 2, 3}, {4, 1685, 86, 109, 4, 2, 116, 181, 4, 2}, {4, 1685, 74, 81, 3, 1, 104, 153, 3, 1}, {4, 1685, -2, -1, 1, 3, -2, -1, 1, 1}, {4, 1685, -2, -1, 0, 2, -2, -1, 0, 2}, {5, 2640, 67, 93, 2, 1, 97, 165, 2, 3}, {5, 2640, 87, 111, 4, 1, 117, 183, 4, 2}, {5, 3370, 75, 83, 3, 3, 105, 155, 3, 3}, {5, 3370, 93, 123, 0, 1, 93, 195, 0, 1}, {5, 3370, 77, 89, 3, 3, 107, 161, 3, 2}, {5, 3370, -2, -1, 2, 1, -2, -1, 2, 2}, {5, 3370, -2, -1, 0, 3, -2, -1, 0, 3}};
    /**
     * One bit per table row: 41 rows need (41 >> 5) + 1 = 2 ints.
     */
    private static final int BITSET_WORDS = (GENE_TABLE.length >> 5) + 1;
    /**
     * Static bit set shared by every instance. applyPending sets the bit of each newly reached
     * row, and isBitSet, setBit and clearBits read and change it.
     */
    private static int[] BIT_FLAGS = new int[BITSET_WORDS];
    // Per entry and name column: 0 = not checked yet, 1 = no name, 2 = has a name
    private static byte[][] VALID_CACHE;
    /**
     * Indexed directly by sprite id. It must be filled before draw or getFigureHeight; draw skips
     * any null entry.
     */
    public Sprite[] sprites;
    /**
     * Worn row per category 0 to 4. The constructor and reset fill it with the first row of each
     * category.
     */
    private int[] slotGene;
    /**
     * Copy of slotGene taken by snapshot and compared by isModified.
     */
    private int[] savedSlots;
    /**
     * Row currently being earned; -1 once every row has been passed.
     */
    private int currentIndex;
    /**
     * Points still needed to reach currentIndex, including the costs of invalid rows skipped on
     * the way.
     */
    public int stepsToNext;
    /**
     * Full cost of the current step as rebuilt by computeStepsCache. A value of 0 makes
     * stepsUntilNext compute it again.
     */
    public int stepsCache;
    /**
     * Rows reached by spend since the last clearPending, snapshot or reset.
     */
    private int pendingCount;
    /**
     * Cleared by readState when the incoming generation or an item fails its checks; draw then
     * paints nothing.
     */
    private boolean enabled = true;
    public static final int[] ANIM_IDS = {362, 363, 364, 365, 366, 322, 324, 326, 328, 330, 332, 334, 336, 338, 340, 342, 344, 346, 348, 350, 352, 354, 356, 358, 360};
    /**
     * Slots 0 to 4 hold per-round answers (1 or 2) set by randomizeFrom, and slots 5 onward hold
     * extras set by setExtra. Any nonzero slot counts as unlocked.
     */
    private int[] levels;
    /**
     * Supplies day to spend and currentIndexIfReady and ownerLabel to getOwnerLabel; spend and
     * currentIndexIfReady read it without a null check.
     */
    public Board board;
    private static int cachedHeight;
    public String name;
    public int generation;
    public String label;
    public int bonus;
    public int score;
    public int coins;
    /**
     * Score added locally and not yet confirmed. readState and syncScore drop it when the incoming
     * score has grown by at least this much, and otherwise move it into coins.
     */
    public int pendingScore;
    /**
     * False marks the avatar as automatic, which draw shows with badge sprite 214.
     */
    private boolean manual;
    /**
     * Milliseconds summed by addTicks; they drive the body drift and frame changes in draw.
     */
    private long tick;
    /**
     * Length in ms of each half of the body drift cycle; for a non-negative random value it starts
     * between 1500 and 2999.
     */
    private int periodA;
    private int periodB;
    /**
     * Frame shown during the still window: 0 or 2 at start, 0 to 3 after a re-roll in draw.
     */
    private int phaseB;
    /**
     * Drift of 0 or 1 pixel, applied to the body in alternate periodA windows.
     */
    private int driftX;
    private int driftY;
    /**
     * Body variant index into FRAME_BOUNDS, 0 or 1.
     */
    public int slot;
    private short offX;
    private short offY;
    /**
     * Maps an Integer tag to an Integer count. mergeCounts and pickName match its keys against the
     * keys of DCDots.catalog.
     */
    private Hashtable counts;
    public int rank;
    /**
     * Questions already asked this round, allocated by prepareRound.
     */
    private boolean[] used;
    public int stepsTotal;
    public boolean dirty;
    // Set when the player has made the avatar (reset(true)); saved by the Board
    boolean registered;
    // Day (days since 1970) of the last visit
    public int lastDay;
    // Finished minigame rounds
    public int games;
    // The Board cell the member stands on, -1 for none
    public int cellIndex = -1;

    /**
     * Rolls the animation timing, equips the first row of each category for this generation, and
     * calls advance from row 0, so the first row with a cost and a valid name becomes the target.
     * counts and levels are created after advance, which does not use them.
     */
    public Individual(String name, int generation, boolean manual) {
        this.name = name;
        this.generation = generation;
        this.slotGene = new int[5];
        this.manual = manual;
        this.periodA = (RandomSource.nextRandom() % 1500) + 1500;
        this.periodB = (RandomSource.nextRandom() % 2000) + 200;
        this.phaseB = RandomSource.nextRandom() & 2;
        this.driftX = RandomSource.nextRandom() & 1;
        this.driftY = RandomSource.nextRandom() & 1;
        this.slot = 0;
        // Column 4 holds the generation-0 category and column 8 the generation-1 one; any non-zero
        // generation uses 8.
        int column = generation == 0 ? 4 : 8;
        for (int i = 0; i < this.slotGene.length; i++) {
            this.slotGene[i] = -1;
        }
        // Only the first row of each category is kept, so the leading rows of the table act as
        // defaults.
        for (int i2 = 0; i2 < GENE_TABLE.length; i2++) {
            int geneSlot = GENE_TABLE[i2][column];
            if (this.slotGene[geneSlot] == -1) {
                this.slotGene[geneSlot] = i2;
            }
        }
        advance();
        this.counts = new Hashtable();
        this.levels = new int[25];
        this.label = Platform.getString(267);
    }

    public Individual() {
        this(null, 0, true);
    }

    /**
     * Writes fields in a fixed order that load reads back in the same order, so changing one means
     * changing both. Only levels from index 5 are written, after the full length, because 0 to 4
     * are per-round. registered, games, lastDay and stepsTotal are not in this record. An
     * IOException is swallowed and leaves a partial record.
     */
    public final void save(DataOutputStream stream) {
        try {
            stream.writeInt(this.generation);
            stream.writeInt(this.score);
            stream.writeInt(this.coins);
            stream.writeInt(this.pendingScore);
            stream.writeUTF(getLabel());
            stream.writeBoolean(this.manual);
            stream.writeInt(this.currentIndex);
            stream.writeInt(this.stepsToNext);
            stream.writeInt(this.stepsCache);
            stream.writeInt(this.levels.length);
            for (int i = 5; i < this.levels.length; i++) {
                stream.writeInt(this.levels[i]);
            }
            stream.writeUTF(this.name != null ? this.name : "");
            stream.writeInt(this.slot);
            for (int i2 = 0; i2 < 5; i2++) {
                stream.writeInt(this.slotGene[i2]);
            }
            // A null map writes a count of 0, so load still finds the field.
            if (this.counts != null) {
                stream.writeInt(this.counts.size());
                Enumeration enumeration = this.counts.keys();
                while (enumeration.hasMoreElements()) {
                    Integer integer = (Integer) enumeration.nextElement();
                    Integer integer2 = (Integer) this.counts.get(integer);
                    stream.writeInt(integer);
                    stream.writeInt(integer2);
                }
                return;
            }
            stream.writeInt(0);
        } catch (IOException e) {
        }
    }

    /**
     * Reads the record in save's order into the existing slotGene array, which both constructors
     * allocate with five slots. levels 0 to 4 come back as 0. An IOException stops reading and
     * keeps whatever was already read.
     */
    public final void load(DataInputStream stream) {
        try {
            this.generation = stream.readInt();
            this.score = stream.readInt();
            this.coins = stream.readInt();
            this.pendingScore = stream.readInt();
            this.label = stream.readUTF();
            this.manual = stream.readBoolean();
            this.currentIndex = stream.readInt();
            this.stepsToNext = stream.readInt();
            this.stepsCache = stream.readInt();
            // The saved length includes the five unsaved slots, so reading starts at index 5, as
            // writing did.
            int size = stream.readInt();
            this.levels = new int[size];
            for (int i = 5; i < this.levels.length; i++) {
                this.levels[i] = stream.readInt();
            }
            this.name = stream.readUTF();
            this.slot = stream.readInt();
            for (int i2 = 0; i2 < 5; i2++) {
                this.slotGene[i2] = stream.readInt();
            }
            int size2 = stream.readInt();
            this.counts = new Hashtable(size2);
            for (int i3 = 0; i3 < size2; i3++) {
                int tag = stream.readInt();
                int count = stream.readInt();
                this.counts.put(new Integer(tag), new Integer(count));
            }
        } catch (IOException e) {
        }
    }

    /**
     * Asks the screen to load every frame and item sprite that draw can look up directly, each
     * together with its id plus one for the mirrored form. Item ids of 0 or -1 are skipped because
     * draw never fetches them directly.
     */
    public static void collectBounds(MenuScreen screen) {
        for (int i = 0; i < FRAME_BOUNDS.length; i++) {
            for (int i2 = 0; i2 < FRAME_BOUNDS[i].length; i2++) {
                screen.markAssetNeeded(FRAME_BOUNDS[i][i2][1]);
                screen.markAssetNeeded(FRAME_BOUNDS[i][i2][1] + 1);
                screen.markAssetNeeded(FRAME_BOUNDS[i][i2][0]);
                screen.markAssetNeeded(FRAME_BOUNDS[i][i2][0] + 1);
            }
        }
        for (int i3 = 0; i3 < GENE_TABLE.length; i3++) {
            if (GENE_TABLE[i3][3] != 0 && GENE_TABLE[i3][3] != -1) {
                screen.markAssetNeeded(GENE_TABLE[i3][3]);
                screen.markAssetNeeded(GENE_TABLE[i3][3] + 1);
            }
            if (GENE_TABLE[i3][7] != 0 && GENE_TABLE[i3][7] != -1) {
                screen.markAssetNeeded(GENE_TABLE[i3][7]);
                screen.markAssetNeeded(GENE_TABLE[i3][7] + 1);
            }
        }
    }

    /**
     * Paints eight parts back to front at (x, y) plus the offset: 0 is frame layer 0, 1 the
     * category 4 item, 2 category 3, 3 frame layer 1, 4 category 2, 5 frame layer 2, 6 category 1,
     * 7 category 0. A badge follows unless hideBadge is set. Each sprite is drawn only if the box
     * found from its anchor and size overlaps the screen.
     */
    public final void draw(Graphics graphics, int x, int y, boolean mirrored, boolean highlighted, boolean hideBadge) {
        Sprite sprite;
        if (this.enabled && this.sprites != null) {
            int screenWidth = Platform.getWidth();
            int screenHeight = Platform.getHeight();
            int baseX = x + this.offX;
            int baseY = y + this.offY;
            // Sprite column of the table: 3 for generation 0, 7 otherwise.
            int column = this.generation == 0 ? 3 : 7;
            for (int part = 0; part < 8; part++) {
                int spriteId;
                switch (part) {
                    case 0:
                        spriteId = FRAME_BOUNDS[0][this.generation][this.slot];
                        break;
                    case 2:
                        spriteId = GENE_TABLE[this.slotGene[3]][column];
                        if (spriteId == -1) {
                            // A table sprite of -1 falls back to a fixed sprite per category and
                            // generation; the other item parts below do the same.
                            spriteId = this.generation == 0 ? 77 : 149;
                            break;
                        }
                        break;
                    case 3:
                        spriteId = FRAME_BOUNDS[1][this.generation][this.slot];
                        break;
                    case 4:
                        spriteId = GENE_TABLE[this.slotGene[2]][column];
                        if (spriteId == -1) {
                            spriteId = this.generation == 0 ? 95 : 167;
                            break;
                        }
                        break;
                    case 5:
                        spriteId = FRAME_BOUNDS[2][this.generation][this.slot];
                        break;
                    case 6:
                        spriteId = GENE_TABLE[this.slotGene[1]][column];
                        if (spriteId == -1) {
                            spriteId = this.generation == 0 ? 67 : 141;
                            break;
                        }
                        break;
                    case 7:
                        spriteId = GENE_TABLE[this.slotGene[0]][column];
                        if (spriteId == -1) {
                            spriteId = this.generation == 0 ? 113 : 187;
                            break;
                        }
                        break;
                    default:
                        spriteId = GENE_TABLE[this.slotGene[4]][column];
                        if (spriteId == -1) {
                            spriteId = this.generation == 0 ? 107 : 179;
                            break;
                        }
                        break;
                }
                if (spriteId != 0 && spriteId != -1) {
                    // A category-1 sprite among 75, 71, 67 and 73 is swapped for 69 whenever the
                    // category-0 item is not row 0.
                    if (part == 6 && (spriteId == 75 || spriteId == 71 || spriteId == 67 || spriteId == 73) && this.slotGene[0] != 0) {
                        spriteId = 69;
                    }
                    // Mirrored sprites sit right after their plain ids, which is why collectBounds
                    // also loads id plus one.
                    if (mirrored) {
                        spriteId++;
                    }
                    if ((sprite = this.sprites[spriteId]) != null) {
                        if (part == 5) {
                            // Every other periodA window shifts the body by the drift, and
                            // mirroring reverses the x shift. baseX and baseY stay shifted, so
                            // parts 6 and 7 move with the body. Example: tick 4000 and periodA
                            // 2000 give 2, which is even, so the shift applies.
                            if (((this.tick / this.periodA) & 1L) == 0L) {
                                baseY += this.driftY;
                                if (!mirrored) {
                                    baseX += this.driftX;
                                } else {
                                    baseX -= this.driftX;
                                }
                            }
                            // One window in three of periodB shows frame phaseB. In the other
                            // windows each draw re-rolls periodB and phaseB and shows frame 0.
                            // Example: periodB 500 and tick 1200 give 1200 / 500 = 2, and 2 % 3 is
                            // not 0, so a re-roll happens.
                            if (((int) ((this.tick / this.periodB) % 3)) == 0) {
                                sprite.setFrame(this.phaseB);
                            } else {
                                this.periodB = (RandomSource.nextRandom() % 3000) + 1000;
                                this.phaseB = RandomSource.nextRandom() & 3;
                                sprite.setFrame(0);
                            }
                        }
                        if (baseX - sprite.getAnchorX() < screenWidth && baseY - sprite.getAnchorY() < screenHeight && baseX - sprite.getAnchorX() > (-sprite.getWidth()) && baseY - sprite.getAnchorY() > (-sprite.getHeight())) {
                            sprite.draw(graphics, baseX, baseY);
                        }
                    }
                }
            }
            if (!hideBadge) {
                Sprite badge = null;
                if (highlighted) {
                    // The highlight badge wins over the automatic badge.
                    badge = this.sprites[213];
                } else if (isAuto()) {
                    badge = this.sprites[214];
                }
                if (badge != null) {
                    // The badge sits 2 px above the top of sprite 55 and is centred across its
                    // width, whatever the generation or slot; when mirrored it is measured from
                    // the other side of the anchor.
                    int badgeY = (baseY - this.sprites[55].getAnchorY()) - 2;
                    int badgeX = mirrored ? (baseX + this.sprites[55].getAnchorX()) - (this.sprites[55].getWidth() >> 1) : (baseX - this.sprites[55].getAnchorX()) + (this.sprites[55].getWidth() >> 1);
                    if (badgeX - badge.getAnchorX() < screenWidth && badgeY - badge.getAnchorY() < screenHeight && badgeX - badge.getAnchorX() > (-badge.getWidth()) && badgeY - badge.getAnchorY() > (-badge.getHeight())) {
                        badge.draw(graphics, badgeX, badgeY);
                    }
                }
            }
        }
    }

    public final boolean isRegistered() {
        return this.registered;
    }

    // Starts the avatar afresh with the body chosen in generation and slot
    public final void reset(boolean registered) {
        this.registered = registered;
        int column = this.generation == 0 ? 4 : 8;
        for (int i = 0; i < this.slotGene.length; i++) {
            this.slotGene[i] = -1;
        }
        for (int i2 = 0; i2 < GENE_TABLE.length; i2++) {
            int geneSlot = GENE_TABLE[i2][column];
            if (this.slotGene[geneSlot] == -1) {
                this.slotGene[geneSlot] = i2;
            }
        }
        // generation, slot, tick and the bit set are kept. Progress restarts from row 0, so
        // advance again picks the first costed valid row.
        this.currentIndex = 0;
        advance();
        this.pendingCount = 0;
        this.counts = new Hashtable();
        this.levels = new int[25];
        this.label = Platform.getString(267);
        this.score = 0;
        this.coins = 0;
        this.pendingScore = 0;
        this.stepsTotal = 0;
        this.games = 0;
        this.lastDay = 0;
        this.enabled = true;
    }

    public final int getGames() {
        return this.games;
    }

    // Marks the items unlocked since the wardrobe was last opened as new
    public final boolean checkUnlocks() {
        if (!hasPending()) {
            return false;
        }
        applyPending();
        return true;
    }

    public final void addTicks(int ms) {
        this.tick += ms;
    }

    /**
     * Moves currentIndex to the next row that has a cost and a valid name, and adds the cost of
     * every row passed, skipped ones included, into stepsToNext. From row 0, rows 1 to 5 cost 0
     * and are passed, so row 6 at 315 becomes the target if its name is valid. Past the end,
     * currentIndex becomes -1 and stepsToNext 0. stepsCache is cleared because the new stepsToNext
     * is already complete.
     */
    private void advance() {
        this.stepsCache = 0;
        if (this.currentIndex == -1) {
            return;
        }
        int sum = 0;
        do {
            this.currentIndex++;
            if (this.currentIndex < GENE_TABLE.length) {
                sum += GENE_TABLE[this.currentIndex][1];
            }
            if (this.currentIndex >= GENE_TABLE.length) {
                break;
            }
        } while (GENE_TABLE[this.currentIndex][1] == 0 || !isValid(this.currentIndex));
        if (this.currentIndex < GENE_TABLE.length) {
            this.stepsToNext = sum;
            return;
        }
        this.currentIndex = -1;
        this.stepsToNext = 0;
    }

    /**
     * isModified compares against this copy, so snapshot must run before it. Taking the snapshot
     * also clears pendingCount.
     */
    public final void snapshot() {
        clearPending();
        if (this.savedSlots == null) {
            this.savedSlots = new int[5];
        }
        for (int i = 0; i < 5; i++) {
            this.savedSlots[i] = this.slotGene[i];
        }
    }

    public final boolean isModified() {
        for (int i = 0; i < 5; i++) {
            if (this.savedSlots[i] != this.slotGene[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Questions are indexes into levels, and any nonzero value counts. After randomizeFrom,
     * indexes 0 to 4 are therefore always unlocked.
     */
    public final boolean isUnlocked(int question) {
        if (question < 0 || question >= this.levels.length || this.levels[question] == 0) {
            return false;
        }
        return true;
    }

    public final void setExtra(int question, int answer) {
        // Indexes below 5 are refused because randomizeFrom sets those per round; indexes past the
        // end are ignored.
        if (question >= 5 && question < this.levels.length) {
            this.levels[question] = answer;
        }
    }

    public final int getExtra(int question) {
        if (question < 0 || question >= this.levels.length) {
            return 0;
        }
        return this.levels[question];
    }

    public final String getLabel() {
        if (this.label == null) {
            return "";
        }
        return this.label;
    }

    /**
     * The item is not checked against the category; readState checks it before calling.
     */
    public final void setSlot(int category, int item) {
        if (category >= 0 && category < 5) {
            this.slotGene[category] = item;
        }
    }

    /**
     * cachedHeight is static: the anchor y of the layer-2 frame for the first caller's generation
     * and slot is kept for every avatar. An anchor of 0 is looked up again on each call.
     */
    public final int getFigureHeight() {
        if (cachedHeight == 0) {
            cachedHeight = this.sprites[FRAME_BOUNDS[2][this.generation][this.slot]].getAnchorY();
        }
        return cachedHeight;
    }

    public final int getSlot(int category) {
        return this.slotGene[category];
    }

    public final int getSlotValue(int category) {
        // Value column: 5 for generation 0, 9 otherwise.
        int column = this.generation == 0 ? 5 : 9;
        return GENE_TABLE[this.slotGene[category]][column];
    }

    public final String nameOf(int item) {
        // Name column: 2 for generation 0, 6 otherwise.
        int column = this.generation == 0 ? 2 : 6;
        return Platform.getString(GENE_TABLE[item][column]);
    }

    public static String getBaseName(int category) {
        return Platform.getString(STRING_IDS[category]);
    }

    /**
     * Names the pendingCount most recently reached valid rows, newest first, walking back from
     * currentIndex (or the table end when finished) and skipping invalid rows. Example:
     * pendingCount 2, currentIndex 9 and rows 8 and 7 valid give the names of rows 8 then 7.
     */
    public final String[] listNames() {
        String[] names = new String[this.pendingCount];
        int remaining = this.pendingCount;
        int i = 0;
        int index = this.currentIndex != -1 ? this.currentIndex : GENE_TABLE.length;
        while (remaining > 0) {
            if (!isValid(index - 1) && index > 0) {
                index--;
            } else {
                names[i] = nameOf(index - 1);
                i++;
                remaining--;
                index--;
            }
        }
        return names;
    }

    public final boolean hasPending() {
        if (this.pendingCount > 0) {
            return true;
        }
        return false;
    }

    public final void clearPending() {
        this.pendingCount = 0;
    }

    public final int totalScore() {
        return this.coins + this.pendingScore + this.score;
    }

    // Entries of an earlier day than the board's advance at double rate
    public final void spend(int i) {
        while (i > 0) {
            if (this.currentIndex != -1 && this.stepsToNext > 0 && GENE_TABLE[this.currentIndex][0] <= this.board.day) {
                if (GENE_TABLE[this.currentIndex][0] == this.board.day) {
                    if (i >= this.stepsToNext) {
                        this.coins += this.stepsToNext;
                        i -= this.stepsToNext;
                        this.pendingCount++;
                        advance();
                    } else {
                        this.stepsToNext -= i;
                        this.coins += i;
                        i = 0;
                    }
                } else if (GENE_TABLE[this.currentIndex][0] < this.board.day) {
                    if ((i << 1) >= this.stepsToNext) {
                        this.coins += this.stepsToNext >> 1;
                        i -= this.stepsToNext >> 1;
                        this.pendingCount++;
                        advance();
                    } else {
                        // Short of the goal, progress on an earlier day counts double, while coins
                        // still rise by i.
                        this.stepsToNext -= i << 1;
                        this.coins += i;
                        i = 0;
                    }
                } else {
                    this.coins += i;
                    i = 0;
                }
            } else {
                this.coins += i;
                i = 0;
            }
        }
    }

    public final boolean isAuto() {
        if (!this.manual) {
            return true;
        }
        return false;
    }

    public final void setAuto(boolean auto) {
        this.manual = !auto;
    }

    /**
     * Full cost of the current step. It is the cached value when set; otherwise the current row's
     * cost (if valid) plus the costs of the invalid rows directly before it, matching what advance
     * summed. Returns 0 when finished.
     */
    public final int stepsUntilNext() {
        if (this.currentIndex != -1) {
            if (this.stepsCache > 0) {
                return this.stepsCache;
            }
            int sum = 0;
            int offset = 1;
            if (isValid(this.currentIndex)) {
                sum = GENE_TABLE[this.currentIndex][1];
            }
            while (!isValid(this.currentIndex - offset)) {
                sum += GENE_TABLE[this.currentIndex - offset][1];
                offset++;
            }
            return sum;
        }
        return 0;
    }

    /**
     * Writes the keys readState reads, except scr, which is only read; gr is written only when
     * withLabel is set. Item keys: ss is category 4, ps 3, st 2, hr 1, ht 0.
     */
    public final void writeState(Hashtable hashtable, boolean withLabel) {
        hashtable.put("gen", new Integer(this.generation));
        hashtable.put("cig", new Integer(this.currentIndex));
        hashtable.put("sfg", new Integer(this.stepsToNext));
        hashtable.put("sc", new Integer(this.slot));
        if (withLabel) {
            hashtable.put("gr", this.label);
        }
        hashtable.put("ta", encodeFlags());
        hashtable.put("ss", new Integer(this.slotGene[4]));
        hashtable.put("ps", new Integer(this.slotGene[3]));
        hashtable.put("st", new Integer(this.slotGene[2]));
        hashtable.put("hr", new Integer(this.slotGene[1]));
        hashtable.put("ht", new Integer(this.slotGene[0]));
    }

    /**
     * Appends one map for each tag with a positive count, with used fixed at 1.
     */
    public final void collectTagged(Vector vector) {
        Enumeration enumeration = this.counts.keys();
        while (enumeration.hasMoreElements()) {
            Integer integer = (Integer) enumeration.nextElement();
            Integer integer2 = (Integer) this.counts.get(integer);
            if (integer2.intValue() > 0) {
                Hashtable hashtable = new Hashtable();
                hashtable.put("tag", integer);
                hashtable.put("used", new Integer(1));
                hashtable.put("count", integer2);
                vector.addElement(hashtable);
            }
        }
    }

    /**
     * Concatenates levels 5 onward in decimal. decodeFlags reads one character per slot, so each
     * value must be a single digit to come back. Example: 1, 0, 2 give "102".
     */
    private String encodeFlags() {
        String result = "";
        for (int i = 5; i < this.levels.length; i++) {
            result = new StringBuffer().append(result).append(this.levels[i]).toString();
        }
        return result;
    }

    /**
     * Rebuilds levels as five zeroed per-round slots plus one slot per character. An empty string
     * gives 25 zeros.
     */
    private void decodeFlags(String flags) {
        if (flags.length() > 0) {
            this.levels = new int[5 + flags.length()];
            int i = 5;
            int pos = 0;
            while (i < this.levels.length) {
                this.levels[i] = Integer.parseInt(new StringBuffer().append("").append(flags.charAt(pos)).toString());
                i++;
                pos++;
            }
            return;
        }
        this.levels = new int[25];
        for (int i2 = 0; i2 < this.levels.length; i2++) {
            this.levels[i2] = 0;
        }
    }

    /**
     * Applies a state map. A missing or unknown generation disables drawing. Tags replace local
     * counts for their ids. Afterwards an invalid current row is advanced past and stepsCache is
     * rebuilt.
     */
    public final void readState(Hashtable state, Vector tags, boolean replaceGroups) {
        this.generation = state.get("gen") != null ? ((Integer) state.get("gen")).intValue() : -1;
        if (this.generation != 0 && this.generation != 1) {
            this.enabled = false;
        }
        // cig, sfg, sc and scr must be present, since each is cast and unboxed without a null
        // check.
        this.currentIndex = ((Integer) state.get("cig")).intValue();
        this.stepsToNext = ((Integer) state.get("sfg")).intValue();
        this.slot = ((Integer) state.get("sc")).intValue();
        int newScore = ((Integer) state.get("scr")).intValue();
        // Example: score 100, pendingScore 30, incoming 140: growth of 40 covers the 30, so it is
        // dropped as already counted. An incoming 110 grows only 10, so the 30 moves into coins
        // instead.
        if (DCDots.scoreCarry) {
            int scoreDelta = newScore - this.score;
            if (scoreDelta >= this.pendingScore) {
                this.pendingScore = 0;
            } else {
                this.coins += this.pendingScore;
                this.pendingScore = 0;
            }
        }
        this.score = newScore;
        if (replaceGroups) {
            // Each item must belong to its key's category and have a sprite id below 232: above 0
            // for categories 1 to 4, while 0 is allowed for category 0. Otherwise the avatar is
            // disabled.
            int geneColumn = this.generation == 1 ? 8 : 4;
            int priceColumn = this.generation == 1 ? 7 : 3;
            int slot1 = state.get("ss") != null ? ((Integer) state.get("ss")).intValue() : -1;
            if (slot1 > -1) {
                if (GENE_TABLE[slot1][geneColumn] == 4 && GENE_TABLE[slot1][priceColumn] > 0 && GENE_TABLE[slot1][priceColumn] < 232) {
                    setSlot(4, slot1);
                } else {
                    this.enabled = false;
                }
            }
            int slot2 = state.get("ps") != null ? ((Integer) state.get("ps")).intValue() : -1;
            if (slot2 > -1) {
                if (GENE_TABLE[slot2][geneColumn] == 3 && GENE_TABLE[slot2][priceColumn] > 0 && GENE_TABLE[slot2][priceColumn] < 232) {
                    setSlot(3, slot2);
                } else {
                    this.enabled = false;
                }
            }
            int slot3 = state.get("st") != null ? ((Integer) state.get("st")).intValue() : -1;
            if (slot3 > -1) {
                if (GENE_TABLE[slot3][geneColumn] == 2 && GENE_TABLE[slot3][priceColumn] > 0 && GENE_TABLE[slot3][priceColumn] < 232) {
                    setSlot(2, slot3);
                } else {
                    this.enabled = false;
                }
            }
            int slot4 = state.get("hr") != null ? ((Integer) state.get("hr")).intValue() : -1;
            if (slot4 > -1) {
                if (GENE_TABLE[slot4][geneColumn] == 1 && GENE_TABLE[slot4][priceColumn] > 0 && GENE_TABLE[slot4][priceColumn] < 232) {
                    setSlot(1, slot4);
                } else {
                    this.enabled = false;
                }
            }
            int slot5 = state.get("ht") != null ? ((Integer) state.get("ht")).intValue() : -1;
            if (slot5 > -1) {
                if (GENE_TABLE[slot5][geneColumn] == 0 && GENE_TABLE[slot5][priceColumn] >= 0 && GENE_TABLE[slot5][priceColumn] < 232) {
                    setSlot(0, slot5);
                } else {
                    this.enabled = false;
                }
            }
        }
        // label may become null here; getLabel turns that into an empty string.
        this.label = (String) state.get("gr");
        decodeFlags((String) state.get("ta"));
        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                Hashtable entry = (Hashtable) tags.elementAt(i);
                if (entry != null && !entry.isEmpty()) {
                    Integer tagId = (Integer) entry.get("tag");
                    Integer count = (Integer) entry.get("count");
                    this.counts.put(tagId, count);
                }
            }
        }
        // advance runs only when the incoming row is invalid, so a valid row keeps the incoming
        // stepsToNext.
        if (this.currentIndex != -1) {
            if (!isValid(this.currentIndex)) {
                advance();
            }
            this.stepsCache = computeStepsCache();
        }
    }

    public final String getOwnerLabel() {
        if (this.board != null) {
            return this.board.ownerLabel;
        }
        return null;
    }

    /**
     * Returns -1 when finished or when the current row's day is after the board's day.
     */
    public final int currentIndexIfReady() {
        if (this.currentIndex == -1) {
            return -1;
        }
        if (GENE_TABLE[this.currentIndex][0] > this.board.day) {
            return -1;
        }
        return this.currentIndex;
    }

    public final int getItemCategory(int item) {
        int column = this.generation == 0 ? 4 : 8;
        return GENE_TABLE[item][column];
    }

    /**
     * Equips the nth row (0-based, in table order) of the category. For generation 0 and category
     * 0, nth 1 is row 5 and nth 2 is row 10. An nth past the category's rows leaves the slot
     * unchanged.
     */
    public final void setAttribute(int category, int nth) {
        int count = 0;
        int column = this.generation == 0 ? 4 : 8;
        for (int item = 0; item < GENE_TABLE.length; item++) {
            int geneSlot = GENE_TABLE[item][column];
            if (geneSlot == category && count == nth) {
                this.slotGene[category] = item;
                return;
            }
            if (geneSlot == category) {
                count++;
            }
        }
    }

    /**
     * currentIndex minus one, or the table length minus one once finished; a new avatar stopped at
     * row 6 gives 5.
     */
    public final int getUnlockedCount() {
        if (this.currentIndex == -1) {
            return GENE_TABLE.length - 1;
        }
        return this.currentIndex - 1;
    }

    /**
     * A row is valid when its name for the generation is non-empty. The answer is cached per row
     * in static VALID_CACHE under the name column (2 or 6), so both generations share the cache
     * without clashing. Out-of-range rows are invalid.
     */
    private boolean isValid(int i) {
        if (i < 0 || i >= GENE_TABLE.length) {
            return false;
        }
        if (VALID_CACHE == null) {
            VALID_CACHE = new byte[GENE_TABLE.length][];
        }
        if (VALID_CACHE[i] == null) {
            VALID_CACHE[i] = new byte[GENE_TABLE[i].length];
        }
        int column = this.generation == 0 ? 2 : 6;
        if (VALID_CACHE[i][column] == 0) {
            VALID_CACHE[i][column] = 1;
            String name = nameOf(i);
            if (name.length() > 0) {
                VALID_CACHE[i][column] = 2;
            }
        }
        if (VALID_CACHE[i][column] == 2) {
            return true;
        }
        return false;
    }

    public final void incrementCount(int tag) {
        Integer existing = (Integer) this.counts.get(new Integer(tag));
        int current = 0;
        if (existing != null) {
            current = existing.intValue();
        }
        this.counts.put(new Integer(tag), new Integer(current + 1));
    }

    /**
     * Starts a question round: clears the asked set and refills levels 0 to 4, comparing scores
     * and counts with the opponent.
     */
    public final void prepareRound(Individual other) {
        this.used = new boolean[25];
        randomizeFrom(other);
    }

    /**
     * Draws random indexes until one is unlocked and not yet asked; the allCollected check first
     * ensures one exists, so the loop ends. prepareRound must have allocated used.
     */
    public final int pickQuestion() {
        int i;
        if (allCollected()) {
            return -1;
        }
        do {
            i = RandomSource.nextRandom() % 25;
        } while (!isUnlocked(i) || this.used[i]);
        this.used[i] = true;
        return i;
    }

    /**
     * Each unit is worth 25 points; for example, 4 units spend 100.
     */
    public final void advanceBy(int units) {
        spend(units * 25);
        this.stepsTotal += units;
        this.dirty = true;
    }

    public final boolean allCollected() {
        for (int i = 0; i < this.used.length; i++) {
            if (!this.used[i] && isUnlocked(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a random index whose level is 0, from 0 to 24 when random is set and from 5 to 24
     * otherwise; returns -1 when the range has no zero.
     */
    public final int findFreeSlot(boolean random) {
        int i;
        boolean hasEmpty = false;
        for (int i2 = random ? 0 : 5; i2 < this.levels.length; i2++) {
            if (this.levels[i2] == 0) {
                hasEmpty = true;
            }
        }
        if (!hasEmpty) {
            return -1;
        }
        do {
            if (random) {
                i = RandomSource.nextRandom() % 25;
            } else {
                i = (RandomSource.nextRandom() % 20) + 5;
            }
        } while (isUnlocked(i));
        return i;
    }

    /**
     * Both 1 and 2 are nonzero, so all five per-round slots are unlocked afterwards. Slot 0 is 1
     * when every catalog tag is owned, or when some are owned and a coin flip succeeds. Slots 2
     * and 4 are 1 when this avatar leads the other in score or in total count.
     */
    private void randomizeFrom(Individual other) {
        this.levels[0] = totalCount() > 0 && this.counts.size() < DCDots.catalog.size() && (RandomSource.nextRandom() & 1) == 1 ? 1 : 2;
        if (DCDots.catalog.size() == this.counts.size()) {
            this.levels[0] = 1;
        }
        this.levels[1] = (RandomSource.nextRandom() & 1) == 1 ? 1 : 2;
        this.levels[2] = totalScore() > other.totalScore() ? 1 : 2;
        this.levels[3] = (RandomSource.nextRandom() & 1) == 1 ? 1 : 2;
        this.levels[4] = totalCount() > other.totalCount() ? 1 : 2;
    }

    public final int totalCount() {
        if (this.counts == null) {
            return 0;
        }
        Enumeration enumeration = this.counts.keys();
        int total = 0;
        while (enumeration.hasMoreElements()) {
            Integer integer = (Integer) enumeration.nextElement();
            total += ((Integer) this.counts.get(integer)).intValue();
        }
        return total;
    }

    public final int countOf(int tag) {
        if (this.counts == null) {
            return 0;
        }
        Integer integer = (Integer) this.counts.get(new Integer(tag));
        if (integer == null) {
            return 0;
        }
        return integer.intValue();
    }

    /**
     * Picks a random name from the category other than the worn item. It starts at position 0 to 4
     * within the category and moves to the next row when that one is worn or invalid. With no
     * match it returns the first valid unworn row seen, or row 0's name if none was seen.
     */
    public final String pickNeighbor(int category) {
        int remaining = RandomSource.nextRandom() % 5;
        int column = this.generation == 0 ? 4 : 8;
        int first = 0;
        int n = 0;
        for (int item = 0; item < GENE_TABLE.length; item++) {
            if (GENE_TABLE[item][column] == category) {
                if (first == 0 && item != getSlot(category) && isValid(item)) {
                    first = item;
                }
                if (n == remaining) {
                    if (item != getSlot(category) && isValid(item)) {
                        return nameOf(item);
                    }
                    remaining++;
                }
                n++;
            }
        }
        return nameOf(first);
    }

    public final String nameOfSlot(int category) {
        return nameOf(getSlot(category));
    }

    /**
     * owned picks a random tag from counts, which must be non-empty, and returns the first element
     * of its catalog entry. Otherwise it picks a catalog tag with no count. Example: keys A
     * (owned), B, C and a draw of 1: A pushes the target to 2, B sits at 1, and C at 2 is
     * returned.
     */
    public final String pickName(boolean owned) {
        if (owned) {
            int remaining = RandomSource.nextRandom() % this.counts.size();
            Enumeration enumeration = this.counts.keys();
            int n = 0;
            while (enumeration.hasMoreElements() && n <= remaining) {
                Integer integer = (Integer) enumeration.nextElement();
                if (n == remaining) {
                    return (String) ((Vector) DCDots.catalog.get(integer)).elementAt(0);
                }
                n++;
            }
        } else {
            if (DCDots.catalog.size() == this.counts.size()) {
                return "";
            }
            int remaining2 = RandomSource.nextRandom() % (DCDots.catalog.size() - this.counts.size());
            Enumeration enumeration2 = DCDots.catalog.keys();
            int n2 = 0;
            while (enumeration2.hasMoreElements() && n2 <= remaining2) {
                Integer integer2 = (Integer) enumeration2.nextElement();
                if (countOf(integer2.intValue()) > 0) {
                    remaining2++;
                    n2++;
                } else {
                    if (n2 == remaining2) {
                        return (String) ((Vector) DCDots.catalog.get(integer2)).elementAt(0);
                    }
                    n2++;
                }
            }
        }
        return "";
    }

    /**
     * Fills this avatar's zero levels from the other, takes its label when copyLabel is set, then
     * merges progress and counts.
     */
    public final void mergeFrom(Individual other) {
        if (other != null) {
            for (int i = 0; i < this.levels.length; i++) {
                if (this.levels[i] == 0) {
                    this.levels[i] = other.getExtra(i);
                }
            }
            if (DCDots.copyLabel) {
                this.label = other.label;
            }
            mergeCounts(other);
        }
    }

    /**
     * Same pending rule as readState, applied without the scoreCarry check.
     */
    public final void syncScore(Individual other) {
        int newScore = other.score;
        int scoreDelta = other.score - this.score;
        if (scoreDelta >= this.pendingScore) {
            this.pendingScore = 0;
        } else {
            this.coins += this.pendingScore;
            this.pendingScore = 0;
        }
        this.score = newScore;
    }

    public final void mergeCounts(Individual other) {
        // Keeps the further progress: a later currentIndex from the other is taken with its
        // stepsToNext, and a finished other finishes this one.
        if (this.currentIndex != -1 && other.currentIndex != -1 && this.currentIndex < other.currentIndex) {
            this.currentIndex = other.currentIndex;
            this.stepsToNext = other.stepsToNext;
            this.stepsCache = computeStepsCache();
        } else if (this.currentIndex != -1 && other.currentIndex == -1) {
            this.currentIndex = -1;
            this.stepsToNext = 0;
            this.stepsCache = 0;
        }
        // Counts then take the larger value per catalog tag; tags outside the catalog are
        // untouched.
        Enumeration enumeration = DCDots.catalog.keys();
        while (enumeration.hasMoreElements()) {
            Integer integer = (Integer) enumeration.nextElement();
            Integer otherCount = new Integer(other.countOf(integer.intValue()));
            if (this.counts.containsKey(integer)) {
                if (countOf(integer.intValue()) < other.countOf(integer.intValue())) {
                    this.counts.remove(integer);
                    this.counts.put(integer, otherCount);
                }
            } else if (other.countOf(integer.intValue()) > 0 && otherCount.intValue() > 0) {
                this.counts.put(integer, otherCount);
            }
        }
    }

    public static int geneCount() {
        return GENE_TABLE.length;
    }

    public static boolean isBitSet(int bit) {
        // Example: bit 37 is in word 1 under mask 1 << 5.
        if ((BIT_FLAGS[bit >> 5] & (1 << (bit & 31))) != 0) {
            return true;
        }
        return false;
    }

    public static void setBit(int bit, boolean value) {
        if (value) {
            BIT_FLAGS[bit >> 5] = BIT_FLAGS[bit >> 5] | (1 << (bit & 31));
        } else {
            BIT_FLAGS[bit >> 5] = BIT_FLAGS[bit >> 5] & (~(1 << (bit & 31)));
        }
    }

    public static void clearBits() {
        for (int i = 0; i < BIT_FLAGS.length; i++) {
            BIT_FLAGS[i] = 0;
        }
    }

    /**
     * Sets the bit of each of the pendingCount most recent valid rows before currentIndex, the
     * same rows that listNames names. pendingCount itself is kept.
     */
    public final void applyPending() {
        int remaining = this.pendingCount;
        int i = this.currentIndex != -1 ? this.currentIndex : GENE_TABLE.length;
        while (remaining > 0 && i > 0) {
            i--;
            if (isValid(i)) {
                setBit(i, true);
                remaining--;
            }
        }
    }

    public final int totalCoins() {
        return this.coins + this.pendingScore;
    }

    /**
     * When stepsToNext exceeds the current row's own cost, rebuilds the full step cost by summing
     * row costs backwards until the total reaches stepsToNext. Example: row 13 costs 530 and
     * stepsToNext is 1330, so 530 + 400 + 400 = 1330 from rows 13, 12 and 11. Otherwise it returns
     * 0, leaving stepsUntilNext to compute the cost.
     */
    private int computeStepsCache() {
        int sum = 0;
        if (this.currentIndex != -1) {
            int i = this.currentIndex;
            if (this.stepsToNext > GENE_TABLE[this.currentIndex][1]) {
                int total = 0;
                while (total < this.stepsToNext && i > 0) {
                    total += GENE_TABLE[i][1];
                    i--;
                }
                sum = total;
            }
        }
        return sum;
    }
}
