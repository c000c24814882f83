/**
 * The player's experience: points toward the next rank (GameScreen.tick ranks up when points reach nextLevel,
 * using GameData's tables), the previous rank's threshold and the skill charge rate of the rank.
 */
public class Experience {
    public static int points, nextLevel, previousLevel, chargeRate;
    public static boolean leveledUp;
    public static Experience tracker = new Experience();

    /** The current rank, the index into GameData's per-rank tables. */
    public int getIndex() {
        return GameData.rank;
    }

    /** Adds points; at the top rank they stop short of nextLevel, as there is no rank to rise to. */
    public static void add(int n) {
        points += n;
        // GameScreen.render shows points and the next rank's threshold for 7 s after each gain
        GameScreen.pointsShown = true;
        GameScreen.pointsShownTicks = 0;
        // At the top rank points stay one below nextLevel, so GameScreen.tick never ranks up: with
        // nextLevel 500, points stop at 499.
        if (GameData.rank >= GameData.rankThresholds.length - 1 && points >= nextLevel) {
            points = nextLevel - 1;
        }
    }

    /** Ties the experience to the player (there is one): sets the rank's thresholds and rate when not yet set. */
    public static void attach(Actor actor) {
        // nextLevel 0 means not set yet, so later calls keep the values already set.
        if (nextLevel == 0) {
            int rank = tracker.getIndex();
            nextLevel = GameData.rankThresholds[rank];
            previousLevel = rank > 0 ? GameData.rankThresholds[rank - 1] : 0;
            chargeRate = GameData.chargeRates[rank];
        }
    }
}
