import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ParticleEmitterTest {
    @Test
    public void emitsMovesAndRetiresParticles() {
        Emulator.boot();
        ParticleEmitter emitter = new ParticleEmitter(50, 80, 0, 0);
        emitter.allocate(1);
        emitter.sprites = new Sprite[] { new Sprite(131080) }; // 12 x 12 arrow
        emitter.minSpeed = emitter.maxSpeed = 1000; // lifespan
        emitter.minScale = emitter.maxScale = 102; // speed ~0.1 px/ms
        emitter.maxLife = 1024;
        emitter.minAngle = emitter.maxAngle = 90; // straight up
        emitter.update(0, 0, 0);
        emitter.update(16, 0, 0);
        assertTrue(emitter.particles[0].active);
        emitter.update(516, 0, 0);

        Image screen = Image.createImage(100, 100);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 100);
        Layer2 painter = Renderer.getLayer();
        painter.setGraphics(g);
        emitter.draw(0, 0);
        assertTrue(SpriteTest.pixel(screen, 50, 80 - 49) != 0);
        assertEquals(0, SpriteTest.pixel(screen, 50, 80));
        assertEquals(0, SpriteTest.pixel(screen, 50 + 49, 80));

        emitter.update(1016, 0, 0);
        assertFalse(emitter.particles[0].active);
    }
}
