/** A dialog trigger (object type 10): the event id it starts and its centre. */
public class TriggerDef {
    public int[] position;
    public int id;

    public TriggerDef(int id, int[] position) {
        this.id = id;
        this.position = position;
    }
}
