package game3;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

// Spins a mesh and derives its texture coordinates from its turning normals.
// A mesh resource (/m/cube, written by data/cube.py) is big-endian shorts: the vertex
// count V, then 3*V positions (x, y, z), then 3*V normals (full scale 32767), then
// the strip count S, then S strip lengths, then the vertex indices of all strips in order.
public class GameScene extends GameCanvas implements Runnable {
    /**
     * Volatile because shutdown() clears it from another thread, and the loop below must see the
     * change to end.
     */
    public volatile Thread gameThread;
    public volatile boolean paused;
    public MeshModel model;
    public Camera camera;
    public int angle;

    public GameScene(MainMidlet midlet) {
        // False keeps key events flowing to the canvas's key methods.
        super(false);
        gameThread = new Thread(this);
    }

    public static MeshModel loadModel(String name) throws IOException {
        // A resource shorter than its counts say ends in an EOFException from readShort.
        DataInputStream in = new DataInputStream(GameScene.class.getResourceAsStream(name));
        MeshModel m = new MeshModel(new Appearance());
        // Positions and normals take three shorts per vertex. For example, V = 8 gives 24 shorts
        // each.
        int count = in.readShort() * 3;
        m.positions = new short[count];
        for (int n = 0; n < count; ++n) {
            m.positions[n] = in.readShort();
        }
        m.normalData = new short[count];
        for (int n = 0; n < count; ++n) {
            m.normalData[n] = in.readShort();
        }
        m.stripLengths = new int[in.readShort()];
        // From here, count is the total number of indices, the sum of the strip lengths. For
        // example, strips of 4 and 6 read 10 indices.
        count = 0;
        for (int n = 0; n < m.stripLengths.length; ++n) {
            m.stripLengths[n] = in.readShort();
            count += m.stripLengths[n];
        }
        m.stripIndices = new int[count];
        for (int n = 0; n < count; ++n) {
            m.stripIndices[n] = in.readShort();
        }
        in.close();
        m.build();
        return m;
    }

    public void run() {
        try {
            model = loadModel("/m/cube");
        } catch (IOException e) {
            e.printStackTrace();
            // The thread ends here and model stays null, so nothing is ever drawn.
            return;
        }
        Graphics g = getGraphics();
        Graphics3D g3d = Graphics3D.getInstance();
        // The cube spans -1..1 on each axis; from 5 units up the z axis it is all in view.
        camera = new Camera();
        camera.setPerspective(60f, (float) getWidth() / getHeight(), 1f, 10f);
        Transform cameraTransform = new Transform();
        cameraTransform.postTranslate(0f, 0f, 5f);
        g3d.setCamera(camera, cameraTransform);
        // Ends only once shutdown() sets gameThread to null.
        while (gameThread != null) {
            // While paused, the loop still wakes every 40 ms but leaves angle and the texture
            // coordinates as they were.
            if (!paused) {
                // Stays in 0..357 in steps of 3, so a full turn takes 120 drawn frames.
                angle = (angle + 3) % 360;
                model.rotateNormals(angle);
                g3d.bindTarget(g);
                g3d.clear(null);
                g3d.render(model.mesh, model.transform);
                g3d.releaseTarget();
                flushGraphics();
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    public void hideNotify() {
        paused = true;
    }

    public void showNotify() {
        paused = false;
    }

    public void shutdown() {
        gameThread = null;
    }
}
