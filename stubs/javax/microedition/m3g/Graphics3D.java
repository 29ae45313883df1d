// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which no package registry serves:
// it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    static Graphics3D instance;
    Object target;
    Camera camera;
    Transform cameraTransform;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = target;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform = transform;
    }

    public void clear(Background background) {
    }

    public void render(Mesh mesh, Transform transform) {
    }

    public void releaseTarget() {
        target = null;
    }
}
