/** An enemy spawn (object type 3): kind, stats, position and one frame id per action group. */
public class SpawnDef {
    public int type, health, attack, defense, radius;
    public int[] position, idleFrames, walkFrames, attackFrames, hurtFrames, deathFrames, specialFrames;

    /** kind: type, health, attack, defense, radius, then the idle, walk, attack, hurt, death and special frame ids. */
    public SpawnDef(int[] kind, int[] position) {
        type = kind[0];
        health = kind[1];
        attack = kind[2];
        defense = kind[3];
        radius = kind[4];
        idleFrames = new int[] { kind[5] };
        walkFrames = new int[] { kind[6] };
        attackFrames = new int[] { kind[7] };
        hurtFrames = new int[] { kind[8] };
        deathFrames = new int[] { kind[9] };
        specialFrames = new int[] { kind[10] };
        this.position = position;
    }
}
