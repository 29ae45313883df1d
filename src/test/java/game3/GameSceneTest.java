/*
 * Runs game3 in the host and checks that its shown texture coordinates equal those of a freshly
 * loaded cube rotated to the same angle, and that they stop changing while paused.
 */
package game3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

public class GameSceneTest {
    static short[] texCoords(MeshModel model, float[] scale) {
        // V vertices give 3V positions and 2V texture values, read as V pairs.
        short[] values = new short[model.positions.length * 2 / 3];
        model.vertexBuffer.getTexCoords(0, scale).get(0, values.length / 2, values);
        return values;
    }

    @Test
    public void texCoordsFollowTheAngleUntilPaused() throws Exception {
        Host.start("game3.MainMidlet", true);
        GameScene scene = MainMidlet.canvas;
        long end = System.currentTimeMillis() + 5000;
        // The angle grows by 3 per frame from 0, so 30 means at least ten frames.
        while (scene.angle < 30 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("a few frames ran", scene.angle >= 30);

        scene.paused = true;
        // The 200 ms lets the frame under way finish; after that the paused loop only sleeps.
        Thread.sleep(200);
        int angle = scene.angle;
        MeshModel expected = GameScene.loadModel("/m/cube");
        expected.rotateNormals(angle);
        float[] scale = new float[3];
        short[] shown = texCoords(scene.model, scale);
        assertArrayEquals(expected.texCoordData, shown);
        assertEquals(1 / 512f, scale[0], 0f);

        Thread.sleep(200);
        assertEquals(angle, scene.angle);
        assertArrayEquals(shown, texCoords(scene.model, null));
        scene.shutdown();
    }
}
