// SKELETON: placeholder bodies, to be written
public interface ScriptEvent {
    int getId();
}
