// SKELETON: placeholder bodies, to be written
public final class Layer {
    
}
