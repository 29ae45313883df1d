// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which no package registry serves:
// it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class VertexBuffer {
    VertexArray positions;
    float positionScale;
    float[] positionBias;
    VertexArray normals;
    VertexArray colors;
    VertexArray[] texCoords = new VertexArray[1];
    float[] texCoordScales = new float[1];
    float[][] texCoordBiases = new float[1][];

    public void setPositions(VertexArray array, float scale, float[] bias) {
        positions = array;
        positionScale = scale;
        positionBias = bias;
    }

    public void setNormals(VertexArray array) {
        normals = array;
    }

    public void setColors(VertexArray array) {
        colors = array;
    }

    public void setTexCoords(int index, VertexArray array, float scale, float[] bias) {
        texCoords[index] = array;
        texCoordScales[index] = scale;
        texCoordBiases[index] = bias;
    }

    // Returns the array set for unit index; puts its scale in scaleBias[0] when given.
    public VertexArray getTexCoords(int index, float[] scaleBias) {
        if (scaleBias != null) {
            scaleBias[0] = texCoordScales[index];
        }
        return texCoords[index];
    }
}
