// SKELETON: placeholder bodies, to be written
public class TriggerDef {
    public int[] position;
    public int id;
}
