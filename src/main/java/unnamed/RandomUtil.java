/*
 * Wraps one shared java.util.Random that hands out arbitrary int values.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil {

    private static Random random = new Random();

    public static int nextRandom() {
        return random.nextInt();
    }

}
