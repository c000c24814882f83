/** A region of the map (object type 4): bounds {x, y, width, height} in pixels. */
public class RegionDef {
    public int[] bounds;

    public RegionDef(int[] bounds) {
        this.bounds = bounds;
    }
}
