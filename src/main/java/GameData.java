/**
 * The game's tables (per stage and per rank 0..16) and its running counters and per-rank indices.
 */
public class GameData {
    /** The stages' level ids in play order. */
    public static final int[] levelIds = { 3080218, 3080223, 3080229, 3080235, 3145732, 3145738, 3145744 };
    /** One entry per stage (the game ends when the stage index reaches its length). */
    public static final int[] stages = levelIds;
    /** Per stage: milliseconds between two of the player's steps. */
    public static final int[] stageSpeeds = { 130, 120, 120, 110, 110, 100, 100 };
    /** Per stage: the enemies to defeat (the boss stage: two chasers in each of its three rooms, then the boss). */
    public static final int[] killTargets = { 1, 2, 2, 3, 3, 3, 7 };
    /** Per stage, and one past the last: the StageData start value (section << 8 | checkpoint points). */
    public static final int[] stageStarts = { 0, 0x101, 0x202, 0x302, 0x402, 0x502, 0x602, 0x700 };

    // Per rank 0..16
    public static final int[] healthTable = {
            50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100, 105, 110, 115, 120, 125, 130 };
    /** Points that lead from this rank to the next (points restart at 0 on each rank); multiples of 3, the cheat's step. */
    public static final int[] rankThresholds = { 3, 3, 3, 6, 6, 6, 9, 9, 9, 12, 12, 12, 15, 15, 15, 18, 18 };
    /** How fast the skill charges, in percent of play time. */
    public static final int[] chargeRates = {
            20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100 };
    public static final int[] bombCounts = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5 };
    public static final int[] shurikenCounts = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
    public static final int[] bulletCounts = { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4 };

    /** Per skill (freeze, shake, shot, stun): the string id of its name. */
    public static final int[][] sliderLabels = { { 81 }, { 82 }, { 83 }, { 84 } };
    /** Per skill: {name, description} string ids, shown on the achievements menu once it is unlocked. */
    public static final int[][] achievements = { { 81, 85 }, { 82, 86 }, { 83, 87 }, { 84, 88 } };

    /** Enemies defeated, player deaths, sword hits landed, hits that followed another quickly, scrolls found. */
    public static int kills, deaths, hits, combos, secrets;
    public static int rank, healthIndex, shurikenIndex, bulletIndex, bombIndex, maxHealth, activeSkill;
}
