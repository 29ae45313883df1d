/*
 * Turns one model's fixed-point vertex data (short positions, normals and texture coordinates,
 * byte colours, strip indices) into an M3G Mesh. build() packs the arrays into VertexArrays and a
 * VertexBuffer, wraps them with the strips and Appearance in a Mesh, and records a bounding box.
 * The second constructor reuses a built parent's buffer and strips under its own Appearance and
 * Transform, and rotateNormals regenerates texture coordinates from Y-rotated normals.
 */
package game3;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class MeshModel {
    public short[] positions;
    public int[] stripIndices;
    public int[] stripLengths;
    public short[] normalData;
    public short[] texCoordData;
    public byte[] colorData;
    public float[] weights;

    public boolean hasTexCoords;
    public boolean hasColors;

    public TriangleStripArray strips;
    public VertexBuffer vertexBuffer;
    public VertexArray positionArray;
    public VertexArray texCoordArray;
    public VertexArray normalArray;
    public VertexArray colorArray;
    public Mesh mesh;
    public Appearance appearance;
    public Transform transform;

    public MeshModel parent;
    public short[][] segments;
    public int[] bounds;

    /**
     * Needs positions, normalData, stripIndices and stripLengths set; each VertexArray reads three
     * 2-byte components per vertex, so 30 shorts make 10 vertices.
     */
    public final void build() {
        positionArray = new VertexArray(positions.length / 3, 3, 2);
        positionArray.set(0, positions.length / 3, positions);
        normalArray = new VertexArray(normalData.length / 3, 3, 2);
        normalArray.set(0, normalData.length / 3, normalData);
        vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(positionArray, 1.0f, null);
        applyTexCoords(vertexBuffer);
        applyColors(vertexBuffer);
        vertexBuffer.setNormals(normalArray);
        System.gc();
        strips = new TriangleStripArray(stripIndices, stripLengths);
        mesh = new Mesh(vertexBuffer, strips, appearance);
        transform = new Transform();
        mesh.setTransform(transform);
        computeBounds();
    }

    /**
     * Scale 128 maps a stored coordinate of 128 to 1.0.
     */
    public final void applyTexCoords(VertexBuffer vb) {
        applyTexCoordsScaled(vb, 128f);
    }

    public final void applyTexCoordsScaled(VertexBuffer vb,float scalar) {
        if (!hasTexCoords) {
            return;
        }
        // Created once and refilled on later calls, so the data must not outgrow the size it had
        // the first time.
        if (texCoordArray == null) {
            texCoordArray = new VertexArray(texCoordData.length / 2, 2, 2);
        }
        texCoordArray.set(0, texCoordData.length / 2, texCoordData);
        vb.setTexCoords(0, texCoordArray, 1.0f / scalar, null);
    }

    public static short[] cosTable = null;

    // Rotates the normals about the Y axis and derives texture coordinates from them.
    public final void rotateNormals(int angle) {
        if (cosTable == null) {
            // Fixed-point cosine per degree, built by recurrence.
            cosTable = new short[360];
            long a = 1073741824L;
            long b = 1073578287L;
            cosTable[0] = Short.MAX_VALUE;
            cosTable[1] = 32763;
            for (int n = 2; n < 90; ++n) {
                // a and b keep the last two values with 30 fractional bits; shifting by 15 stores
                // each with 15.
                long c = (((b * 2147156574L) >> 30) - a);
                cosTable[n] = (short) (c >> 15);
                a = b;
                b = c;
            }
            cosTable[90] = 0;
            // Mirroring fills the rest: entry 90+k is minus entry 90-k, and entry 180+k equals
            // entry 180-k.
            for (int n = 89; n > 0; --n) {
                cosTable[n + 90] = (short) (-cosTable[90 - n]);
            }
            cosTable[180] = Short.MIN_VALUE;
            for (int n = 179; n > 0; --n) {
                cosTable[n + 180] =  cosTable[180 - n];
            }
        }
        // Y-axis rotation in 8-bit fixed point (256 is 1.0), taken from the table by shifting 7
        // bits; the +270 lookup gives the sine. A negative angle gives a negative index, so angle
        // must not be negative.
        int[] m = new int[9];
        m[0] = 0x100;
        m[4] = 0x100;
        m[8] = 0x100;
        m[0] = cosTable[angle % 360] >> 7;
        m[2] = -cosTable[(angle + 270) % 360] >> 7;
        m[6] = cosTable[(angle + 270) % 360] >> 7;
        m[8] = cosTable[angle % 360] >> 7;
        int[] rotated = new int[normalData.length];
        for (int n = 0; n < positions.length / 3; n++) {
            rotated[n*3] =(m[0]*normalData[n*3] + m[2]*normalData[n*3+2]) >> 8;
            rotated[n*3+1] = (m[4]*normalData[n*3+1]) >> 8;
            rotated[n*3+2] =(m[6]*normalData[n*3] + m[8]*normalData[n*3+2]) >> 8;            
        }
        if (hasTexCoords == false) {
            hasTexCoords = true;
            texCoordData = new short[positions.length * 2 / 3];
        }
        for (int n = 0; n < positions.length / 3; ++n) {
            // A component of 0 gives 255, about the middle of the 0..512 span that the 1/512 scale
            // maps to 0..1.
            texCoordData[n * 2] = (short) ((-rotated[n * 3] >> 7) + 255);
            texCoordData[n * 2 + 1] = (short) ((-rotated[n * 3 + 1] >> 7) + 255);
        }
        // Needs vertexBuffer, so build() or the parent constructor must have run.
        applyTexCoordsScaled(vertexBuffer, 512f);
    }

    public final void applyColors(VertexBuffer vb) {
        if (!hasColors) {
            return;
        }
        if (colorArray == null) {
            System.out.println("vittuuh v\u00e4riiiiit! " + colorData.length);
            colorArray = new VertexArray(colorData.length / 3, 3, 1);
        }
        colorArray.set(0, colorData.length / 3, colorData);
        vb.setColors(colorArray);
    }

    /**
     * Entries 0 to 2 are min X, Y, Z and 3 to 5 the max. Vertices (1,5,-2) and (3,0,4) give
     * {1,0,-2,3,5,4}; with no positions the mins stay Integer.MAX_VALUE.
     */
    private final void computeBounds() {
        bounds = new int[6];
        for (int n = 0; n < 3; ++n) {
            bounds[n] = Integer.MAX_VALUE;
            bounds[n + 3] = Integer.MIN_VALUE;
        }
        for (int n = 0; n < positions.length; n = n + 3) {
            if (positions[n] < bounds[0]) {
                bounds[0] = positions[n];
            }
            if (positions[n] > bounds[3]) {
                bounds[3] = positions[n];
            }
            if (positions[n + 1] < bounds[1]) {
                bounds[1] = positions[n + 1];
            }
            if (positions[n + 1] > bounds[4]) {
                bounds[4] = positions[n + 1];
            }
            if (positions[n + 2] < bounds[2]) {
                bounds[2] = positions[n + 2];
            }
            if (positions[n + 2] > bounds[5]) {
                bounds[5] = positions[n + 2];
            }
        }
    }

    private final void reset() {
        hasTexCoords = false;
        hasColors = false;
    }

    public MeshModel(Appearance appearance) {
        reset();
        this.appearance = appearance;
    }

    /**
     * The parent must be built. Its arrays are shared by reference, so edits to positions or
     * texCoordData show in both; normalData and colorData are not taken over.
     */
    public MeshModel(Appearance appearance, MeshModel parent) {
        reset();
        this.appearance = appearance;
        this.parent = parent;
        strips = parent.strips;
        vertexBuffer = parent.vertexBuffer;
        positionArray = parent.positionArray;
        texCoordArray = parent.texCoordArray;
        colorArray = parent.colorArray;
        stripIndices = this.parent.stripIndices;
        stripLengths = this.parent.stripLengths;
        positions = this.parent.positions;
        weights = this.parent.weights;
        texCoordData = this.parent.texCoordData;
        segments =this.parent.segments;
        mesh = new Mesh(vertexBuffer, strips, appearance);
        transform = new Transform();
        mesh.setTransform(transform);
        computeBounds();
    }
}
