package com.dalvanix.ouyacraft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The camera's six clipping planes, and a visibility test of a grid of chunks against them.
 */
public class Frustum {

	final int CHUNK_WIDTH = 16;
	final int CHUNK_HEIGHT = 128;
	final int BLOCK_SIZE = 16;

	/**
	 * (a, b, c, d) of the left, right, bottom, top, near and far planes. A point p is inside a
	 * plane when a*px + b*py + c*pz + d >= 0.
	 */
	float[][] plane = new float[6][4];

	int worldWidth = 0;
	int worldLength = 0;

	/**
	 * buff holds the view-projection matrix as 16 native-order floats, m[row*4+col], for row
	 * vectors [x y z 1] times M. Column k is (m[k], m[4+k], m[8+k], m[12+k]).
	 */
	public void BuildPlane(ByteBuffer buff) {
		buff.order(ByteOrder.nativeOrder());

		for (int r = 0; r < 4; r++) {
			float col0 = buff.getFloat((r * 4) * 4);
			float col1 = buff.getFloat((r * 4 + 1) * 4);
			float col2 = buff.getFloat((r * 4 + 2) * 4);
			float col3 = buff.getFloat((r * 4 + 3) * 4);

			plane[0][r] = col3 + col0;	// left
			plane[1][r] = col3 - col0;	// right
			plane[2][r] = col3 + col1;	// bottom
			plane[3][r] = col3 - col1;	// top
			plane[4][r] = col2;			// near
			plane[5][r] = col3 - col2;	// far
		}
	}

	public void NormalizePlane() {
		for (int p = 0; p < 6; p++) {
			float length = (float) Math.sqrt(plane[p][0] * plane[p][0] + plane[p][1] * plane[p][1] + plane[p][2] * plane[p][2]);
			for (int r = 0; r < 4; r++) {
				plane[p][r] /= length;
			}
		}
	}

	/**
	 * The grid to check is w chunks along x by l chunks along y.
	 */
	public void SetWorldDimensions(int w, int l) {
		worldWidth = w;
		worldLength = l;
	}

	/**
	 * (a, b) is the chunk position of the grid's first chunk. Index i*l + j of buff gets 1 when
	 * chunk (a+i, b+j) is inside or crosses the frustum, and 0 when it lies wholly outside a plane.
	 */
	public void CheckBounds(ByteBuffer buff, double a, double b) {
		double chunkSize = CHUNK_WIDTH * BLOCK_SIZE;
		double chunkTop = CHUNK_HEIGHT * BLOCK_SIZE;

		for (int i = 0; i < worldWidth; i++) {
			for (int j = 0; j < worldLength; j++) {
				double minX = (a + i) * chunkSize;
				double minY = (b + j) * chunkSize;
				byte visible = 1;

				for (int p = 0; p < 6; p++) {
					// The box's corner farthest along the plane's normal
					double px = plane[p][0] >= 0 ? minX + chunkSize : minX;
					double py = plane[p][1] >= 0 ? minY + chunkSize : minY;
					double pz = plane[p][2] >= 0 ? chunkTop : 0;

					if (plane[p][0] * px + plane[p][1] * py + plane[p][2] * pz + plane[p][3] < 0) {
						visible = 0;
						break;
					}
				}

				buff.put(i * worldLength + j, visible);
			}
		}
	}
}
