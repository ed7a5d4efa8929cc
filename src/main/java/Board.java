import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The world: a map of cells (buildings, seats, tables, trees) over a tiled ground, the team
 * (name, code, level, points) and its members, who stand on the seats. Member 0 is the local
 * player. The world and its members are kept in the record store "world".
 */
public class Board {

    private static final String STORE = "world";
    /** Format of the saved record. */
    private static final int VERSION = 2;

    /** Rows of cells; MenuScreen walks all of them. */
    private static final int CELLS = 110;

    // Cell types. A cell is drawn with MenuScreen.sprites[spriteIndexFor(type)].
    /** Seats facing right are 1 to 3, seats facing left 45 to 47. */
    private static final int SEAT = 1;
    private static final int SEAT_LEFT = 45;
    /** Trees and bushes, 5 to 7. */
    private static final int TREE = 5;
    /** Tables with two places for decorations, 18 to 20. */
    private static final int TABLE = 18;
    /** The buildings of locations 0 to 4 are 30 to 34. */
    private static final int BUILDING = 30;

    private static final int SEATS = 16;
    private static final int TABLES = 6;

    /** Where the five locations are, in world pixels. */
    private static final int[][] PLACES = { { 384, 290 }, { 384, 430 }, { 384, 150 }, { 150, 290 }, { 618, 290 } };
    /** The place of each location id 0 to 13 (the menu's locations that have no place of their own use a near one). */
    private static final byte[] LOCATIONS = { 0, 1, 2, 3, 4, 0, 0, 0, 3, 0, 3, 1, 0, 0 };

    public int[][] cells;
    /** Two per cell: 0 none, else the kind of thing on a table. */
    public byte[] decorations;
    public int columns;
    public int rows;
    public TileLayer background;
    /** Ground tiles: 0 grass, 1 path. */
    private byte[] ground;
    /** The seat cell of each member slot. */
    private int[] seats;

    private Vector members = new Vector();
    public int playerCount;
    private Sprite[] sprites;

    /** The team; teamName is null while the player is in none. */
    public String teamName;
    public String code;
    public int level;
    public int points;
    /** Points at the start of the current level. */
    public int basePoints;
    public int pendingCount;
    /** The day of the world: items of later days cannot be had yet. It follows the level. */
    public int day;
    public String ownerLabel;

    public boolean isNew;
    public boolean showIntro;
    public boolean welcomeShown;
    private boolean notified;
    /** Milliseconds spent on the map not yet counted as points. */
    private int clock;

    private Board() {
        build();
        level = 1;
        day = 1;
    }

    /** The saved world, or a new one (isNew) with a new player. Member 0 is the local player. */
    public static Board load() {
        Board board = new Board();
        byte[] data = DCDots.readRecord(STORE);
        if (data != null) {
            try {
                board.read(new DataInputStream(new ByteArrayInputStream(data)));
                return board;
            } catch (Exception e) {
                board = new Board();
            }
        }
        board.isNew = true;
        board.setPlayerCount(1);
        return board;
    }

    /** Forgets the saved world. */
    public static void clear() {
        try {
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception e) {
        }
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(VERSION);
            out.writeBoolean(showIntro);
            out.writeBoolean(notified);
            writeString(out, teamName);
            writeString(out, code);
            writeString(out, ownerLabel);
            out.writeInt(level);
            out.writeInt(points);
            out.writeInt(basePoints);
            out.writeInt(pendingCount);
            out.writeInt(clock);
            out.writeInt(playerCount);
            for (int i = 0; i < playerCount; i++) {
                Individual member = getPlayer(i);
                member.save(out);
                out.writeBoolean(member.isRegistered());
                out.writeInt(member.lastDay);
                out.writeInt(member.games);
            }
            out.close();
            DCDots.writeRecord(STORE, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    private void read(DataInputStream in) throws IOException {
        if (in.readInt() != VERSION) {
            throw new IOException();
        }
        showIntro = in.readBoolean();
        notified = in.readBoolean();
        teamName = readString(in);
        code = readString(in);
        ownerLabel = readString(in);
        level = in.readInt();
        points = in.readInt();
        basePoints = in.readInt();
        pendingCount = in.readInt();
        clock = in.readInt();
        day = level;
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            setPlayerCount(i + 1);
            Individual member = getPlayer(i);
            member.load(in);
            member.registered = in.readBoolean();
            member.lastDay = in.readInt();
            member.games = in.readInt();
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    // ---- the map ----

    /** The index in MenuScreen.sprites of a cell type's picture. */
    public static int spriteIndexFor(int type) {
        return type + 3;
    }

    /** Lays out the cells and the ground. */
    private void build() {
        columns = 32;
        rows = 48;
        ground = new byte[columns * rows];
        // paths from the cafe to the records hall and from the wardrobe down to the square
        for (int x = PLACES[3][0]; x <= PLACES[4][0]; x += TileLayer.TILE_WIDTH) {
            path(x, PLACES[0][1] + 30);
        }
        for (int y = PLACES[2][1]; y <= PLACES[1][1]; y += TileLayer.TILE_HEIGHT) {
            path(PLACES[0][0], y);
        }

        cells = new int[CELLS][];
        decorations = new byte[CELLS * 2];
        int n = 0;
        for (int i = 0; i < 5; i++) {
            // the square of location 1 has its sign above the seats
            cells[n++] = new int[] { BUILDING + i, PLACES[i][0], PLACES[i][1] + (i == 1 ? -40 : 30) };
        }
        int[][] seatAt = new int[SEATS][];
        for (int k = 0; k < SEATS; k++) {
            // the first members sit nearest the middle, on the left facing right, then on the right
            int step = (k >> 1) % 4;
            int dx = 36 + step * 34;
            int x = (k & 1) == 0 ? PLACES[1][0] - dx : PLACES[1][0] + dx;
            int y = PLACES[1][1] + 10 + (k >> 3) * 44;
            int type = ((k & 1) == 0 ? SEAT : SEAT_LEFT) + step % 3;
            seatAt[k] = cells[n++] = new int[] { type, x, y };
        }
        for (int t = 0; t < TABLES; t++) {
            cells[n++] = new int[] { TABLE + t % 3, PLACES[3][0] - 50 + (t % 3) * 50, PLACES[3][1] + 70 + (t / 3) * 40 };
        }
        // trees wherever the ground is free
        for (int y = 40; y < rows * TileLayer.TILE_HEIGHT && n < CELLS; y += 60) {
            for (int x = 30 + (y / 60 % 2) * 36; x < columns * TileLayer.TILE_WIDTH && n < CELLS; x += 72) {
                if (isFree(x, y)) {
                    cells[n++] = new int[] { TREE + (x + y) % 3, x, y };
                }
            }
        }
        while (n < CELLS) {
            cells[n++] = new int[3];
        }
        // the nearer a cell is to the bottom, the later it is drawn
        for (int i = 1; i < CELLS; i++) {
            int[] cell = cells[i];
            int j = i;
            while (j > 0 && cell[0] != 0 && (cells[j - 1][0] == 0 || cells[j - 1][2] > cell[2])) {
                cells[j] = cells[j - 1];
                j--;
            }
            cells[j] = cell;
        }
        seats = new int[SEATS];
        for (int k = 0; k < SEATS; k++) {
            for (int i = 0; i < CELLS; i++) {
                if (cells[i] == seatAt[k]) {
                    seats[k] = i;
                }
            }
        }
    }

    private void path(int x, int y) {
        int column = x / TileLayer.TILE_WIDTH;
        int row = y / TileLayer.TILE_HEIGHT;
        for (int r = row; r < row + 2 && r < rows; r++) {
            ground[r * columns + column] = 1;
        }
    }

    /** No place, path or map edge near the point. */
    private boolean isFree(int x, int y) {
        if (x > columns * TileLayer.TILE_WIDTH - 24 || y > rows * TileLayer.TILE_HEIGHT - 8) {
            return false;
        }
        for (int i = 0; i < PLACES.length; i++) {
            int dx = x - PLACES[i][0];
            int dy = y - PLACES[i][1];
            if (dx * dx + dy * dy < (i == 1 ? 190 * 190 : 90 * 90)) {
                return false;
            }
        }
        for (int r = y / TileLayer.TILE_HEIGHT - 3; r <= y / TileLayer.TILE_HEIGHT; r++) {
            for (int c = x / TileLayer.TILE_WIDTH - 1; c <= x / TileLayer.TILE_WIDTH + 1; c++) {
                if (r >= 0 && r < rows && c >= 0 && c < columns && ground[r * columns + c] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Takes the pictures: the hub's sprites for the cells and members, the tiles for the ground. */
    public void setup(Sprite[] sprites, Image tiles) {
        this.sprites = sprites;
        background = new TileLayer(tiles, columns, rows, ground);
        for (int i = 0; i < playerCount; i++) {
            getPlayer(i).sprites = sprites;
        }
        decorate();
    }

    /** Puts things on the tables: two more places filled for every level of the team. */
    private void decorate() {
        int filled = 0;
        for (int i = 0; i < CELLS; i++) {
            if (cells[i][0] >= TABLE && cells[i][0] < TABLE + 3) {
                for (int k = 0; k < 2; k++) {
                    decorations[(i << 1) + k] = (byte) (filled < level * 2 ? 1 + (i + k) % 3 : 0);
                    filled++;
                }
            }
        }
    }

    /** Moves the world on by ms milliseconds. */
    public void update(int ms) {
        isNew = false;
        for (int i = 0; i < playerCount; i++) {
            getPlayer(i).addTicks(ms);
        }
        if (!isJoined()) {
            // without a team, time on the map counts: a point a second
            clock += ms;
            points += clock / 1000;
            clock %= 1000;
            while (level < 5 && points - basePoints >= MenuScreen.upgradeTimes[level]) {
                basePoints += MenuScreen.upgradeTimes[level];
                level++;
            }
        }
        if (day != level) {
            day = level;
            decorate();
        }
    }

    /** World position of a location (0 to 13). */
    public int getX(int location) {
        return PLACES[LOCATIONS[location]][0];
    }

    public int getY(int location) {
        return PLACES[LOCATIONS[location]][1];
    }

    // ---- the members ----

    public Individual getPlayer(int i) {
        return (Individual) members.elementAt(i);
    }

    /** Adds members (on the next free seats) or drops the last ones; the local player stays. */
    public void setPlayerCount(int count) {
        while (members.size() < Math.max(count, 1)) {
            Individual member = new Individual("", 0, true);
            member.board = this;
            member.sprites = sprites;
            int slot = members.size();
            member.cellIndex = slot < SEATS ? seats[slot] : -1;
            members.addElement(member);
        }
        while (members.size() > Math.max(count, 1)) {
            members.removeElementAt(members.size() - 1);
        }
        playerCount = members.size();
    }

    public String getPlayerName(int i) {
        return getPlayer(i).name;
    }

    /** Where a member stands; members without a seat stand in the square. */
    public int getPlayerX(int i) {
        int cell = getPlayer(i).cellIndex;
        return cell < 0 ? PLACES[1][0] : cells[cell][1];
    }

    public int getPlayerY(int i) {
        int cell = getPlayer(i).cellIndex;
        return cell < 0 ? PLACES[1][1] : cells[cell][2];
    }

    public boolean isFacingLeft(int i) {
        int cell = getPlayer(i).cellIndex;
        return cell >= 0 && cells[cell][0] >= SEAT_LEFT && cells[cell][0] < SEAT_LEFT + 3;
    }

    // ---- the team ----

    public boolean isJoined() {
        return teamName != null;
    }

    public int getPoints() {
        return points;
    }

    /** A team notification is waiting; at the start only until the welcome check has run. */
    public boolean hasNotification(boolean atStart) {
        return notified && (!atStart || !welcomeShown);
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }
}
