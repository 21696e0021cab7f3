package com.dalvanix.ouyacraft;

import java.util.Random;

/**
 * 2D simplex noise for the terrain. The permutation table is shuffled from the seed, so one seed
 * always gives one world.
 */
public class Simplex {

	// Gradient directions: the diagonals and the axes
	private final int[][] GRAD = {
		{1, 1}, {-1, 1}, {1, -1}, {-1, -1},
		{1, 0}, {-1, 0}, {0, 1}, {0, -1}
	};

	// Skews the input grid onto the simplex grid and back
	private final double F2 = 0.5 * (Math.sqrt(3.0) - 1.0);
	private final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;

	/**
	 * 0..255 shuffled, then repeated once so that perm[i + perm[j]] never runs past the end.
	 */
	private final int[] perm = new int[512];

	Simplex(int seed) {
		int[] p = new int[256];
		for (int i = 0; i < 256; i++) {
			p[i] = i;
		}

		Random random = new Random(seed);
		for (int i = 255; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int tmp = p[i];
			p[i] = p[j];
			p[j] = tmp;
		}

		for (int i = 0; i < 512; i++) {
			perm[i] = p[i & 255];
		}
	}

	/**
	 * Octave noise: frequency starts at scale and doubles each octave, amplitude starts at 1 and
	 * is multiplied by persistence. The weighted sum, divided by the sum of the amplitudes, lies in
	 * -1..1 and is mapped linearly onto lo..hi.
	 */
	public double sn_noise2d(double lo, double hi, int octaves, double persistence, double scale, double x, double y) {
		double total = 0;
		double frequency = scale;
		double amplitude = 1;
		double maxAmplitude = 0;

		for (int i = 0; i < octaves; i++) {
			total += noise(x * frequency, y * frequency) * amplitude;
			maxAmplitude += amplitude;
			frequency *= 2;
			amplitude *= persistence;
		}

		double n = Math.max(-1.0, Math.min(1.0, total / maxAmplitude));
		return lo + (n + 1.0) * 0.5 * (hi - lo);
	}

	// One octave of 2D simplex noise, about -1..1
	private double noise(double xin, double yin) {
		// The simplex cell that holds the point, and the point's offset from its first corner
		double s = (xin + yin) * F2;
		int i = (int) Math.floor(xin + s);
		int j = (int) Math.floor(yin + s);
		double t = (i + j) * G2;
		double x0 = xin - (i - t);
		double y0 = yin - (j - t);

		// The middle corner is (1,0) in the lower triangle and (0,1) in the upper one
		int i1 = 0;
		int j1 = 1;
		if (x0 > y0) {
			i1 = 1;
			j1 = 0;
		}

		double x1 = x0 - i1 + G2;
		double y1 = y0 - j1 + G2;
		double x2 = x0 - 1.0 + 2.0 * G2;
		double y2 = y0 - 1.0 + 2.0 * G2;

		int ii = i & 255;
		int jj = j & 255;

		double n = corner(perm[ii + perm[jj]], x0, y0);
		n += corner(perm[ii + i1 + perm[jj + j1]], x1, y1);
		n += corner(perm[ii + 1 + perm[jj + 1]], x2, y2);

		// Scales the sum of the three corners to about -1..1
		return 70.0 * n;
	}

	// A corner's share: its gradient dotted with the offset, faded out by distance
	private double corner(int hash, double x, double y) {
		double t = 0.5 - x * x - y * y;
		if (t < 0) {
			return 0;
		}
		int[] g = GRAD[hash & 7];
		t *= t;
		return t * t * (g[0] * x + g[1] * y);
	}
}
