// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which no package registry serves:
// it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Mesh {
    VertexBuffer vertices;
    TriangleStripArray strips;
    Appearance appearance;
    Transform transform;

    public Mesh(VertexBuffer vertices, TriangleStripArray strips, Appearance appearance) {
        this.vertices = vertices;
        this.strips = strips;
        this.appearance = appearance;
    }

    public void setTransform(Transform transform) {
        this.transform = transform;
    }
}
