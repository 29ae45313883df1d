# Writes src/main/resources/m/cube, the mesh game3.GameScene loads (layout in GameScene's comment):
# a cube from -1 to 1, one triangle strip of 4 vertices per face, face normals at full scale.
import struct

faces = [  # normal, u, v with u x v = normal
    ((1, 0, 0), (0, 1, 0), (0, 0, 1)), ((-1, 0, 0), (0, 0, 1), (0, 1, 0)),
    ((0, 1, 0), (0, 0, 1), (1, 0, 0)), ((0, -1, 0), (1, 0, 0), (0, 0, 1)),
    ((0, 0, 1), (1, 0, 0), (0, 1, 0)), ((0, 0, -1), (0, 1, 0), (1, 0, 0))]
positions, normals = [], []
for n, u, v in faces:
    for a, b in ((-1, -1), (1, -1), (-1, 1), (1, 1)):
        positions += [n[i] + a * u[i] + b * v[i] for i in range(3)]
        normals += [32767 * c for c in n]
count = len(positions) // 3
data = [count] + positions + normals + [len(faces)] + [4] * len(faces) + list(range(count))
import os
with open(os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'm', 'cube'), 'wb') as f:
    f.write(struct.pack('>%dh' % len(data), *data))
