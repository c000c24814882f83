// SKELETON: placeholder bodies, to be written
public class SpawnDef {
    public int type, health, attack, defense, radius;
    public int[] position, idleFrames, walkFrames, attackFrames, hurtFrames, deathFrames, specialFrames;
}
