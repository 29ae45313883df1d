// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which no package registry serves:
// it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class VertexArray {
    int components;
    short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        components = numComponents;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] src) {
        System.arraycopy(src, 0, values, firstVertex * components, numVertices * components);
    }

    public void set(int firstVertex, int numVertices, byte[] src) {
        for (int n = 0; n < numVertices * components; ++n) {
            values[firstVertex * components + n] = src[n];
        }
    }

    public void get(int firstVertex, int numVertices, short[] dst) {
        System.arraycopy(values, firstVertex * components, dst, 0, numVertices * components);
    }
}
