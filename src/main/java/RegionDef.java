// SKELETON: placeholder bodies, to be written
public class RegionDef {
    public int[] bounds;
}
