// SKELETON: placeholder bodies, to be written
public class Loader {
    
}
