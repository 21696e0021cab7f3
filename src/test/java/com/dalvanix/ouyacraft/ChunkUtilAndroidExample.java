/*
 * Plays the game engine runner's part, which these machines lack: as a game does when it loads
 * chunk (0,0) with its four neighbours, it drives every job through ChunkUtilAndroid's public
 * methods only, prints each async event and one result line a job.
 * Start: mvn -q test -Dtest=ChunkUtilAndroidExample
 */
package com.dalvanix.ouyacraft;

import com.yoyogames.runner.RunnerJNILib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric supplies the Android context and routes android.util.Log, so the jobs' file access
 * and logging run on the JVM; this one test prints lines and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ChunkUtilAndroidExample {

	/**
	 * 32768 bytes, one per cell of a chunk 16 wide, 16 long and 128 high; the block, light and
	 * side buffers all use this size.
	 */
	static final int BUFF_SIZE = 16 * 16 * 128;

	/** Block address in the chunk buffers: x-major, then y, z (up) innermost. */
	static int addr(int x, int y, int z) {
		// Column x*16+y, which is also the heightmap's index, owns 128 consecutive bytes; for
		// example addr(8, 8, 12) = (128 + 8) * 128 + 12 = 17420.
		return (x * 16 + y) * 128 + z;
	}

	/** A queue for the Add...Queue calls: addresses as native-order ints. */
	static ByteBuffer queue(int... addresses) {
		// putInt with an index leaves the position at 0, so the queue is read from its start; the
		// number of entries goes separately to the Add...Queue call.
		ByteBuffer buff = ByteBuffer.allocateDirect(4 * addresses.length).order(ByteOrder.nativeOrder());
		for (int i = 0; i < addresses.length; i++) {
			buff.putInt(4 * i, addresses[i]);
		}
		return buff;
	}

	/** Waits for the next async event that the stand-in received. */
	static RunnerJNILib.AsyncEvent nextEvent() throws InterruptedException {
		// events is static and taken oldest first, so each job's single event must be read before
		// the next job's event is awaited.
		RunnerJNILib.AsyncEvent event = RunnerJNILib.events.poll(30, TimeUnit.SECONDS);
		if (event == null) {
			throw new AssertionError("no async event came");
		}
		return event;
	}

	/**
	 * A camera at (ex, ey, ez) looking along +x with z up, 90 degrees wide and high, near 1 and far
	 * 4096, as the engine's view-projection matrix: 16 native-order floats, m[row*4+col], for row
	 * vectors [x y z 1].
	 */
	static ByteBuffer camera(float ex, float ey, float ez) {
		// With q = 4096 / 4095, clip z is 0 on the plane x = ex + 1 and equals clip w at x = ex +
		// 4096; clip x = y - ey and clip y = z - ez, set against w = x - ex, give the 90-degree
		// width and height.
		float near = 1, far = 4096, q = far / (far - near);
		float[] m = {
			0, 0, q, 1,
			1, 0, 0, 0,
			0, 1, 0, 0,
			-ey, -ez, -(ex + near) * q, -ex
		};
		ByteBuffer buff = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
		for (int i = 0; i < 16; i++) {
			buff.putFloat(4 * i, m[i]);
		}
		return buff;
	}

	/**
	 * Prints only counts, flags and ids and skips the queue entries; RunnerJNILib keeps each map
	 * as a LinkedHashMap, so keys print in the order the job added them.
	 */
	static void print(RunnerJNILib.AsyncEvent event) {
		StringBuilder line = new StringBuilder("event type " + event.type + ":");
		for (Map.Entry<String, Double> e : event.map.entrySet()) {
			String key = e.getKey();
			if (key.equals("chunk_id") || key.equals("TASK_CODE") || key.endsWith("Size") || key.startsWith("update")) {
				line.append(' ').append(key).append('=').append(e.getValue().intValue());
			}
		}
		System.out.println(line);
	}

	/**
	 * The masks used are 0x3f for the six face bits, 0xf0 for the skylight nibble and 0x0f for the
	 * block light nibble.
	 */
	static int count(ByteBuffer buff, int mask) {
		int n = 0;
		for (int i = 0; i < BUFF_SIZE; i++) {
			if ((buff.get(i) & mask) != 0) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// Must be set before the save and load jobs, which look for their files under this
		// context's external files directory.
		RunnerJNILib.applicationContext = RuntimeEnvironment.getApplication();
		// events outlives a single test in the same JVM, so without this a leftover event would be
		// taken as this run's first.
		RunnerJNILib.events.clear();

		ChunkUtilAndroid util = new ChunkUtilAndroid();
		util.ChunkUtilAndroidInit();
		System.out.println("start: ChunkUtilAndroid created and initialised");

		// The centre chunk, then north, south, east and west, in the runner's direction numbers 1..4
		int[][] pos = {{0, 0}, {0, -1}, {0, 1}, {1, 0}, {-1, 0}};
		ByteBuffer[] height = new ByteBuffer[5];
		ByteBuffer[] block = new ByteBuffer[5];
		ByteBuffer[] light = new ByteBuffer[5];
		ByteBuffer[] side = new ByteBuffer[5];
		// Start at the opposite ends of 1..127, the range the tests require, so that the first
		// real heights replace them.
		int min = 127, max = 1;
		for (int k = 0; k < 5; k++) {
			height[k] = ByteBuffer.allocateDirect(256);
			block[k] = ByteBuffer.allocateDirect(BUFF_SIZE);
			light[k] = ByteBuffer.allocateDirect(BUFF_SIZE);
			side[k] = ByteBuffer.allocateDirect(BUFF_SIZE);
			// util keeps the position and the next GenerateHeightmap reads it, so it is set anew
			// for each chunk.
			util.ChunkUtilAndroidSetChunkPos(pos[k][0], pos[k][1]);
			util.ChunkUtilAndroidGenerateHeightmap(height[k]);
			for (int i = 0; i < 256; i++) {
				min = Math.min(min, height[k].get(i));
				max = Math.max(max, height[k].get(i));
			}
		}
		System.out.println("heightmap: 5 chunks, heights " + min + ".." + max);

		int[] ids = new int[4];
		for (int k = 0; k < 5; k++) {
			util.ChunkUtilAndroidGenerateTerrain(height[k], block[k]);
			for (int i = 0; i < BUFF_SIZE; i++) {
				if (block[k].get(i) != 0) {
					ids[block[k].get(i)]++;
				}
			}
		}
		System.out.println("terrain: blocks of id 1: " + ids[1] + ", id 2: " + ids[2] + ", id 3: " + ids[3]);

		// Id 0, air, passes light; every other id stops it
		ByteBuffer opaque = ByteBuffer.allocateDirect(256);
		for (int i = 1; i < 256; i++) {
			opaque.put(i, (byte) 1);
		}
		util.ChunkUtilAndroidSetOpaque(opaque);
		for (int d = 1; d <= 4; d++) {
			// Direction d uses pos[d]: 1 north (0,-1), 2 south (0,1), 3 east (1,0), 4 west (-1,0).
			// The centre chunk's buffers are passed with each job instead.
			util.ChunkUtilAndroidSetBlockBuff(d, block[d]);
			util.ChunkUtilAndroidSetLightBuff(d, light[d]);
			util.ChunkUtilAndroidSetHeightmapBuff(d, height[d]);
			util.ChunkUtilAndroidSetSideBuff(d, side[d]);
		}
		util.ChunkUtilAndroidSetChunkId(0);

		util.ChunkUtilAndroidGenerateSide(side[0], height[0], block[0]);
		print(nextEvent());
		System.out.println("faces: cells with a face flagged in the centre chunk: " + count(side[0], 0x3f));

		// Prep comes first so that propagation fills the whole sky; without it only queued cells
		// spread, as the tests show.
		util.ChunkUtilAndroidPrepSkylight();
		util.ChunkUtilAndroidPropagateSkylight(block[0], light[0], height[0]);
		print(nextEvent());
		System.out.println("skylight: cells lit in the centre chunk: " + count(light[0], 0xf0));

		int h = height[0].get(8 * 16 + 8);
		int torch = addr(8, 8, h + 1);
		light[0].put(torch, (byte) (light[0].get(torch) & 0xf0 | 14));
		util.ChunkUtilAndroidAddBlocklightQueue(queue(torch), 1);
		util.ChunkUtilAndroidPropagateBlocklight(block[0], light[0]);
		print(nextEvent());
		System.out.println("block light: torch of 14 at (8,8," + (h + 1) + "), cells lit: " + count(light[0], 0x0f));

		util.ChunkUtilAndroidAddBlocklightRemoveQueue(queue(torch), 1);
		util.ChunkUtilAndroidRemoveBlocklight(block[0], light[0]);
		print(nextEvent());
		System.out.println("block light removal: cells still lit: " + count(light[0], 0x0f));

		int top = height[0].get(4 * 16 + 4);
		int placed = addr(4, 4, top + 5);
		int below = addr(4, 4, top + 1);
		// Shifting and then masking reads the skylight nibble despite the byte's sign: 0xf0 is
		// -16, -16 >> 4 is -1, and -1 & 0xf is 15.
		int before = (light[0].get(below) >> 4) & 0xf;
		block[0].put(placed, (byte) 1);
		util.ChunkUtilAndroidAddSkylightRemoveQueue(queue(placed), 1);
		util.ChunkUtilAndroidRemoveSkylight(block[0], light[0], height[0]);
		print(nextEvent());
		System.out.println("skylight removal: block placed at (4,4," + (top + 5) + "), skylight under it "
				+ before + " -> " + ((light[0].get(below) >> 4) & 0xf));

		util.ChunkUtilAndroidSaveChunk(block[0], 0, 0);
		print(nextEvent());
		// ByteBuffer.equals compares only from position to limit, so the saved buffer is rewound
		// here and the loaded one after LoadChunk's put has advanced its position.
		block[0].rewind();
		System.out.println("save: worlds/world_1/0/0.chnk written");

		System.out.println("file queries: (0,0) exists " + util.ChunkUtilAndroidChunkFileExists(0, 0)
				+ ", size " + util.ChunkUtilAndroidChunkFileSize(0, 0)
				+ "; (9,9) exists " + util.ChunkUtilAndroidChunkFileExists(9, 9)
				+ ", size " + util.ChunkUtilAndroidChunkFileSize(9, 9));

		ByteBuffer loaded = ByteBuffer.allocateDirect(BUFF_SIZE);
		util.ChunkUtilAndroidLoadChunk(loaded, 0, 0);
		print(nextEvent());
		loaded.rewind();
		System.out.println("load: bytes loaded equal to bytes saved: " + loaded.equals(block[0]));

		ByteBuffer visible = ByteBuffer.allocateDirect(9);
		// Traced through Frustum's planes with chunks 256 units wide: row i = 0 spans x from -256
		// to 0, wholly behind the near plane x = 65, and the other six chunks pass every plane, so
		// the flags read 000111111.
		util.ChunkUtilAndroidFrustumBuild(camera(64, 128, 1024), 3, 3);
		util.ChunkUtilAndroidFrustumCheckBounds(visible, -1, -1);
		StringBuilder flags = new StringBuilder();
		int seen = 0;
		for (int i = 0; i < 9; i++) {
			flags.append(visible.get(i));
			seen += visible.get(i);
		}
		System.out.println("frustum culling: camera at (64,128,1024) looking along +x, 3x3 chunks from (-1,-1): flags "
				+ flags + ", chunks visible: " + seen);
	}
}
