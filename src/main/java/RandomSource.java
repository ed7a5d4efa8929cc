import java.util.Random;

/**
 * The one source of random numbers (GameCanvas.random() uses it).
 */
public class RandomSource {

    private static final Random random = new Random();

    /** A random int from 0 to Integer.MAX_VALUE. */
    public static int nextRandom() {
        return random.nextInt() >>> 1;
    }
}
