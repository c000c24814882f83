/*
 * Runs a ParticleEmitter and draws it onto a 100x100 lcdui image. It checks a particle's motion,
 * drawing and retirement, and that maxParticles caps the live count below the allocated pool.
 */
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
        emitter.minLife = emitter.maxLife = 1000; // lifespan
        emitter.minScale = emitter.maxScale = 102; // speed ~0.1 px/ms
        emitter.minSpeed = emitter.maxSpeed = 102; // its limits
        emitter.minAngle = emitter.maxAngle = 90; // straight up
        emitter.update(0, 0, 0);
        emitter.update(16, 0, 0);
        assertTrue(emitter.particles[0].active);
        // Between 16 and 516 ms the particle flies about 500 ms straight up at about 0.1 px/ms,
        // roughly 49 px. It is therefore drawn at (50, 31), and nothing is left at the origin or
        // to its right.
        emitter.update(516, 0, 0);

        Image screen = Image.createImage(100, 100);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 100);
        Painter painter = Renderer.getPainter();
        painter.setGraphics(g);
        emitter.draw(0, 0);
        assertTrue(SpriteTest.pixel(screen, 50, 80 - 49) != 0);
        assertEquals(0, SpriteTest.pixel(screen, 50, 80));
        assertEquals(0, SpriteTest.pixel(screen, 50 + 49, 80));

        // By 1016 ms the 1000 ms lifespan has run out since the particle went live at 16 ms, so
        // its slot is inactive.
        emitter.update(1016, 0, 0);
        assertFalse(emitter.particles[0].active);
    }

    private static int live(ParticleEmitter emitter) {
        int n = 0;
        for (int i = 0; i < emitter.particles.length; i++) {
            // Counts every allocated slot, not only the first maxParticles.
            n += emitter.particles[i].active ? 1 : 0;
        }
        return n;
    }

    @Test
    public void noMoreThanMaxParticlesLiveAtOnce() {
        Emulator.boot();
        ParticleEmitter emitter = new ParticleEmitter(50, 80, 0, 0);
        emitter.allocate(4);
        emitter.sprites = new Sprite[] { new Sprite(131080) };
        emitter.minLife = emitter.maxLife = 100;
        emitter.maxParticles = 2;
        emitter.update(0, 0, 0);
        emitter.update(16, 0, 0);
        assertEquals(2, live(emitter));
        // The first pair, with 100 ms lifespans, has expired by 216, and the next update emits a
        // fresh pair, still only two of the four slots.
        emitter.update(216, 0, 0);
        emitter.update(232, 0, 0);
        assertEquals("emits again once those are gone", 2, live(emitter));
    }
}
