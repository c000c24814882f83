// SKELETON: placeholder bodies, to be written
public class GameData {
    public static int[] levelIds = { 3080218, 3080223, 3080229, 3080235, 3145732, 3145738, 3145744 };
    public static int[] stageSpeeds = new int[7], killTargets = new int[7], stageStarts = new int[8], stages = new int[7];
    public static int[] healthTable = new int[17], rankThresholds = new int[17], chargeRates = new int[17];
    public static int[] bombCounts = new int[17], shurikenCounts = new int[17], bulletCounts = new int[17];
    public static int[][] sliderLabels = new int[4][1];
    public static int[][] achievements = new int[4][2];
    public static int kills, deaths, hits, combos, secrets, maxHealth, healthIndex, rank, shurikenIndex, bulletIndex, bombIndex, activeSkill;
}
