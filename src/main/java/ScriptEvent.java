/** Something in play that starts a dialog scene: its id is the DialogScript event it triggers. */
public interface ScriptEvent {
    int getId();
}
