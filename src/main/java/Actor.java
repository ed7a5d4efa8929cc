import javax.microedition.lcdui.Graphics;

/**
 * Something placed in the game world: a sprite (or several drawn on top of each other), a plain
 * box, or the camera. Actors are drawn from layered lists, lowest layer first, shifted by the
 * camera; a separate list holds actors placed in screen coordinates. An actor can move towards a
 * target, blink, cycle frames, and follow another actor.
 */
public class Actor {

    private static Actor[][] layers;
    private static int[] layerSizes;
    private static Actor[] hud;
    private static int hudSize;

    /** When set, the world layers are drawn shifted so that cameraTarget's view is on screen. */
    public static boolean cameraFollow;

    public static Actor cameraTarget;

    /** Movement time unit: speeds are in pixels per this many milliseconds. */
    private static final int STEP_TIME = 40;

    public Sprite sprite;
    public Sprite[] sprites;

    /** Width and height. */
    public int[] size = new int[2];

    /** Where the actor is: the sprite's pivot, the top-left of a box, the centre of the camera. */
    public int[] position = new int[2];

    /** Offset from position to the middle of the actor. */
    public int[] origin = new int[2];

    public boolean visible = true;

    /** How many of sprites are drawn (0 = all). */
    public int layer;

    /** 1 when the actor is part of the board rather than a hand. */
    public int anchor;

    /** Flag 3 is set while moving; flag 4 keeps the camera inside what it is attached to. */
    public boolean[] flags = new boolean[5];

    /** The tag given to the last movement, set when it ends. */
    public int state;

    /** Milliseconds since the current effect started. */
    public int animTime;

    public int[] minPos = new int[2];
    public int[] maxPos = new int[2];
    public int[] target = new int[2];

    /** Offset from position to the top-left corner. */
    private int[] corner = new int[2];

    private Actor parent;

    private int moveMode;
    private int moveTag;
    private int[] speed = new int[2];

    private int effect;
    private int effectPeriod;
    private int[] effectFrames;
    private boolean hidden;

    private String text;
    private int textColor;

    public Actor() {
    }

    public Actor(Sprite[] sprites) {
        this.sprites = sprites;
        sprite = sprites[0];
        measure();
    }

    // ---- the lists ----

    /** Makes room for up to capacity actors in each of layerCount layers. */
    public static void allocate(int capacity, int layerCount) {
        layers = new Actor[layerCount][capacity];
        layerSizes = new int[layerCount];
        hud = new Actor[capacity];
        hudSize = 0;
    }

    public static void releaseAll() {
        layers = null;
        layerSizes = null;
        hud = null;
        hudSize = 0;
        cameraTarget = null;
        cameraFollow = false;
    }

    /** Empties every list. */
    public static void resetAll() {
        for (int i = 0; i < layers.length; i++) {
            for (int j = 0; j < layerSizes[i]; j++) {
                layers[i][j] = null;
            }
            layerSizes[i] = 0;
        }
        for (int i = 0; i < hudSize; i++) {
            hud[i] = null;
        }
        hudSize = 0;
    }

    private static void remove(Actor actor) {
        for (int i = 0; i < layers.length; i++) {
            for (int j = 0; j < layerSizes[i]; j++) {
                if (layers[i][j] == actor) {
                    System.arraycopy(layers[i], j + 1, layers[i], j, layerSizes[i] - j - 1);
                    layers[i][--layerSizes[i]] = null;
                    return;
                }
            }
        }
    }

    /**
     * Puts the actor into a world layer, at the back of it (atEnd 0) or at the front (1). An actor
     * already listed is moved.
     */
    public static void addActor(int atEnd, int layer, Actor actor) {
        remove(actor);
        Actor[] list = layers[layer];
        if (atEnd == 0) {
            System.arraycopy(list, 0, list, 1, layerSizes[layer]);
            list[0] = actor;
        } else {
            list[layerSizes[layer]] = actor;
        }
        layerSizes[layer]++;
    }

    /** Puts the actor into the screen list, drawn over the world without the camera shift. */
    public static void addActor(Actor actor) {
        for (int i = 0; i < hudSize; i++) {
            if (hud[i] == actor) {
                return;
            }
        }
        hud[hudSize++] = actor;
    }

    public static void swapLayers(int a, int b) {
        Actor[] list = layers[a];
        layers[a] = layers[b];
        layers[b] = list;
        int count = layerSizes[a];
        layerSizes[a] = layerSizes[b];
        layerSizes[b] = count;
    }

    /** Moves, animates and places every listed actor and the camera. */
    public static void progressAll(int delta) {
        for (int i = 0; i < layers.length; i++) {
            for (int j = 0; j < layerSizes[i]; j++) {
                layers[i][j].progress(delta);
            }
        }
        for (int i = 0; i < hudSize; i++) {
            hud[i].progress(delta);
        }
        if (cameraTarget != null) {
            cameraTarget.progress(delta);
        }
    }

    public static void renderActors(Graphics g) {
        int dx = 0;
        int dy = 0;
        if (cameraFollow && cameraTarget != null) {
            dx = cameraTarget.origin[0] - cameraTarget.position[0];
            dy = cameraTarget.origin[1] - cameraTarget.position[1];
        }
        for (int i = 0; i < layers.length; i++) {
            for (int j = 0; j < layerSizes[i]; j++) {
                layers[i][j].draw(g, dx, dy);
            }
        }
        for (int i = 0; i < hudSize; i++) {
            hud[i].draw(g, 0, 0);
        }
    }

    // ---- shape and place ----

    /** Gives the actor a sprite made of these tables. */
    public void loadFrames(short[][] tables, boolean animated) {
        sprite = new Sprite(tables, animated);
        sprites = new Sprite[] { sprite };
        measure();
    }

    /** Takes size, corner and origin from the sprite's current frame. */
    private void measure() {
        size[0] = sprite.getWidth();
        size[1] = sprite.getHeight();
        corner[0] = -sprite.getAnchorX();
        corner[1] = -sprite.getAnchorY();
        origin[0] = corner[0] + (size[0] >> 1);
        origin[1] = corner[1] + (size[1] >> 1);
    }

    /** Makes the actor a plain box of this size. */
    public void setBounds(int w, int h) {
        size[0] = w;
        size[1] = h;
        corner[0] = 0;
        corner[1] = 0;
        origin[0] = w >> 1;
        origin[1] = h >> 1;
    }

    public void setPosition(int x, int y) {
        position[0] = x;
        position[1] = y;
    }

    /** Places the actor and ends any movement. */
    public void placeAt(int x, int y) {
        setPosition(x, y);
        moveMode = 0;
        flags[3] = false;
    }

    public boolean contains(int x, int y) {
        int left = position[0] + corner[0];
        int top = position[1] + corner[1];
        return x >= left && x < left + size[0] && y >= top && y < top + size[1];
    }

    /** For the camera: whether the other actor is wholly in view. */
    public boolean isAt(Actor other) {
        int left = position[0] - origin[0];
        int top = position[1] - origin[1];
        int x = other.position[0] + other.corner[0];
        int y = other.position[1] + other.corner[1];
        return x >= left && y >= top && x + other.size[0] <= left + size[0] && y + other.size[1] <= top + size[1];
    }

    /**
     * For the camera: whether it already shows a box starting at x that is 2 * ox wide (centred
     * on x with anchor 1) while its centre is at the height y, so no move to (x, y) is needed.
     */
    public boolean canMoveTo(int x, int y, int ox, int oy, int anchor) {
        int left = position[0] - origin[0];
        if (anchor == 1) {
            x -= ox;
        }
        return x >= left && x + (ox << 1) <= left + size[0] && position[1] == clamp(1, y);
    }

    /** For the camera: centres the view on the other actor. */
    public void centerOn(Actor other) {
        position[0] = clamp(0, other.position[0] + other.origin[0]);
        position[1] = clamp(1, other.position[1] + other.origin[1]);
    }

    /**
     * Follows the other actor. The camera instead keeps its view inside the other actor (while
     * flags[4] is set); minPos and maxPos are the limits of its centre.
     */
    public void attachTo(Actor other) {
        parent = other;
        follow();
    }

    private void follow() {
        if (parent == null) {
            return;
        }
        if (this == cameraTarget || sprite == null) {
            for (int i = 0; i < 2; i++) {
                int low = parent.position[i] + parent.corner[i];
                minPos[i] = low + origin[i];
                maxPos[i] = low + parent.size[i] - (size[i] - origin[i]);
                if (maxPos[i] < minPos[i]) {
                    minPos[i] = maxPos[i] = low + (parent.size[i] >> 1);
                }
            }
        } else {
            position[0] = parent.position[0];
            position[1] = parent.position[1];
        }
    }

    private int clamp(int axis, int value) {
        if (flags[4] && parent != null) {
            if (value < minPos[axis]) {
                return minPos[axis];
            }
            if (value > maxPos[axis]) {
                return maxPos[axis];
            }
        }
        return value;
    }

    // ---- movement ----

    /**
     * Starts moving towards (x, y). Mode 1 eases in (speed -1) or moves at most the given speed
     * per step; mode 2 floats a text at the given speed and hides it at the end; a speed of 0
     * keeps that axis. The tag is kept in state when the move ends, and GameScreen.updateHighlight
     * is told.
     */
    public void moveTo(int mode, int tag, int x, int y, int speedX, int speedY) {
        moveMode = mode;
        moveTag = tag;
        target[0] = speedX == 0 ? position[0] : clamp(0, x);
        target[1] = speedY == 0 ? position[1] : clamp(1, y);
        speed[0] = speedX;
        speed[1] = speedY;
        flags[3] = true;
        if (mode == 2) {
            animTime = 0;
        }
    }

    /** The same move; a running move is replaced. */
    public void moveTo(int mode, int tag, int x, int y, int speedX, int speedY, boolean replace) {
        moveTo(mode, tag, x, y, speedX, speedY);
    }

    private void progress(int delta) {
        animTime += delta;
        if (sprite != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].advance(delta);
            }
        }
        if (effect == 3 && effectFrames != null) {
            sprite.setSequence(effectFrames[(animTime / effectPeriod) % effectFrames.length]);
        } else if (effect == 2) {
            hidden = (animTime / effectPeriod) % 2 == 1;
        }
        if (moveMode != 0) {
            boolean done = true;
            for (int i = 0; i < 2; i++) {
                int distance = target[i] - position[i];
                int step;
                if (speed[i] < 0) {
                    step = distance / 4;
                    if (step == 0) {
                        step = distance;
                    }
                } else {
                    int limit = Math.max(1, speed[i] * delta / STEP_TIME);
                    step = Math.max(-limit, Math.min(limit, distance));
                }
                position[i] += step;
                if (position[i] != target[i]) {
                    done = false;
                }
            }
            if (done) {
                int mode = moveMode;
                moveMode = 0;
                flags[3] = false;
                state = moveTag;
                GameScreen.updateHighlight(this);
                // floating text goes away at the end unless the game moved it on
                if (mode == 2 && moveMode == 0) {
                    visible = false;
                }
            }
        }
        if (this == cameraTarget) {
            follow();
            position[0] = clamp(0, position[0]);
            position[1] = clamp(1, position[1]);
        } else {
            follow();
        }
        if (sprite != null) {
            measure();
        }
    }

    // ---- effects ----

    /** Starts an effect: mode 2 blinks with the given period. */
    public void startEffect(int mode, int period) {
        effect = mode;
        effectPeriod = period;
        effectFrames = null;
        animTime = 0;
        hidden = false;
    }

    /** Cycles the sprite through the given frames, each shown for the given period. */
    public void animateFrames(int mode, int period, int[] frames) {
        effect = 3;
        effectPeriod = period;
        effectFrames = frames;
        animTime = 0;
        hidden = false;
    }

    /** Ends the effect as it should finally look: shown, on its first frame. */
    public void finish() {
        stop();
    }

    public void stop() {
        if (effect == 3 && effectFrames != null) {
            sprite.setSequence(effectFrames[0]);
        }
        effect = 0;
        effectFrames = null;
        hidden = false;
    }

    /** Turns the actor into a text label at (x, y) in the given colour, and shows it. */
    public void showText(String text, int x, int y, int rgb) {
        this.text = text;
        textColor = rgb;
        setPosition(x, y);
        visible = true;
    }

    // ---- drawing ----

    private void draw(Graphics g, int dx, int dy) {
        if (!visible || hidden) {
            return;
        }
        int x = position[0] + dx;
        int y = position[1] + dy;
        if (sprite != null) {
            int count = layer > 0 ? Math.min(layer, sprites.length) : sprites.length;
            for (int i = 0; i < count; i++) {
                sprites[i].draw(g, x, y);
            }
        } else if (text != null) {
            g.setColor(textColor);
            MenuScreen.font.drawString(g, text, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
