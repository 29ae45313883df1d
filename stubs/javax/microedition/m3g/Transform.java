// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which no package registry serves:
// it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Transform {
    // Row-major 4x4 matrix.
    float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    // Multiplies this matrix from the right by a translation.
    public void postTranslate(float tx, float ty, float tz) {
        for (int row = 0; row < 4; ++row) {
            matrix[row * 4 + 3] += matrix[row * 4] * tx + matrix[row * 4 + 1] * ty + matrix[row * 4 + 2] * tz;
        }
    }
}
