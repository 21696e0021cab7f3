/*
 * Checks each ChunkUtilAndroid job by its effect on the buffers and on the event it posts. start
 * gives every test a new initialised util and an empty event queue. floorWorld builds the flat
 * five-chunk world that the face and light tests share: it registers the four neighbours, while
 * the centre chunk's buffers go with each job call. Each test reads one event per job, in the
 * order the jobs ran, and checks TASK_CODE, chunk_id and the neighbour queues, which the map sends
 * as a size plus numbered entries.
 */
package com.dalvanix.ouyacraft;

import static com.dalvanix.ouyacraft.ChunkUtilAndroidExample.BUFF_SIZE;
import static com.dalvanix.ouyacraft.ChunkUtilAndroidExample.addr;
import static com.dalvanix.ouyacraft.ChunkUtilAndroidExample.camera;
import static com.dalvanix.ouyacraft.ChunkUtilAndroidExample.nextEvent;
import static com.dalvanix.ouyacraft.ChunkUtilAndroidExample.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.yoyogames.runner.RunnerJNILib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Each job through ChunkUtilAndroid as the runner joins it, reading back the buffers and the
 * async event that the runner's stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ChunkUtilAndroidTest {

	/** Top of the floor in floorWorld. */
	static final int F = 10;

	ChunkUtilAndroid util;
	// The centre chunk, then its north, south, east and west neighbours (the runner's 1..4)
	ByteBuffer[] height = new ByteBuffer[5];
	ByteBuffer[] block = new ByteBuffer[5];
	ByteBuffer[] light = new ByteBuffer[5];
	ByteBuffer[] side = new ByteBuffer[5];

	@Before
	public void start() {
		RunnerJNILib.applicationContext = RuntimeEnvironment.getApplication();
		RunnerJNILib.events.clear();
		util = new ChunkUtilAndroid();
		util.ChunkUtilAndroidInit();
	}

	/** Five chunks of air over a floor of id 1 up to z = F; 0 passes light, every other id stops it. */
	void floorWorld() {
		ByteBuffer opaque = ByteBuffer.allocateDirect(256);
		for (int i = 1; i < 256; i++) {
			opaque.put(i, (byte) 1);
		}
		util.ChunkUtilAndroidSetOpaque(opaque);
		for (int k = 0; k < 5; k++) {
			height[k] = ByteBuffer.allocateDirect(256);
			block[k] = ByteBuffer.allocateDirect(BUFF_SIZE);
			light[k] = ByteBuffer.allocateDirect(BUFF_SIZE);
			side[k] = ByteBuffer.allocateDirect(BUFF_SIZE);
			for (int i = 0; i < 256; i++) {
				// Column i = x*16+y gets height F and solid cells i*128 through i*128+F, which
				// makes eleven cells from z = 0 up.
				height[k].put(i, (byte) F);
				for (int z = 0; z <= F; z++) {
					block[k].put(i * 128 + z, (byte) 1);
				}
			}
			// Only neighbours 1..4 are registered; chunk 0's buffers are passed to each job
			// directly.
			if (k > 0) {
				util.ChunkUtilAndroidSetBlockBuff(k, block[k]);
				util.ChunkUtilAndroidSetLightBuff(k, light[k]);
				util.ChunkUtilAndroidSetHeightmapBuff(k, height[k]);
				util.ChunkUtilAndroidSetSideBuff(k, side[k]);
			}
		}
	}

	/** Places a block of id 1 in chunk k and raises that column's height to it. */
	void place(int k, int x, int y, int z) {
		block[k].put(addr(x, y, z), (byte) 1);
		height[k].put(x * 16 + y, (byte) Math.max(z, height[k].get(x * 16 + y)));
	}

	int sky(int k, int x, int y, int z) {
		// Shifting and then masking gives the high nibble whatever the sign; a byte of 0x5e reads
		// as skylight 5 here and block light 14 in blocklight.
		return (light[k].get(addr(x, y, z)) >> 4) & 0xf;
	}

	int blocklight(int k, int x, int y, int z) {
		return light[k].get(addr(x, y, z)) & 0xf;
	}

	/** Whether an event's queue, sent as its size and entries prefix0, prefix1, ..., holds address. */
	static boolean holds(Map<String, Double> map, String sizeKey, String prefix, int address) {
		for (int i = 0; i < map.get(sizeKey); i++) {
			if (map.get(prefix + i) == address) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Leaves util's chunk position at (x, y), so later calls must not rely on an earlier
	 * SetChunkPos.
	 */
	static ByteBuffer heightmap(ChunkUtilAndroid util, int x, int y) {
		ByteBuffer buff = ByteBuffer.allocateDirect(256);
		util.ChunkUtilAndroidSetChunkPos(x, y);
		util.ChunkUtilAndroidGenerateHeightmap(buff);
		return buff;
	}

	@Test
	public void startGivesSixteenWorkersAndTheSameWorldEachTime() {
		assertEquals(16, ((ThreadPoolExecutor) util.pool).getMaximumPoolSize());
		ChunkUtilAndroid other = new ChunkUtilAndroid();
		other.ChunkUtilAndroidInit();
		// Two separately initialised instances must give equal heightmaps at (5,-3); equals
		// compares all 256 bytes, since neither position has moved.
		assertEquals(heightmap(util, 5, -3), heightmap(other, 5, -3));
	}

	@Test
	public void heightmapStaysIn1To127VariesAndDependsOnThePosition() {
		for (int c = 0; c < 40; c++) {
			// Positions run from -700 to 743 along x and from -1000 to 1067 along y.
			ByteBuffer h = heightmap(util, c * 37 - 700, c * 53 - 1000);
			int min = 127, max = 1;
			for (int i = 0; i < 256; i++) {
				min = Math.min(min, h.get(i));
				max = Math.max(max, h.get(i));
			}
			assertTrue(min >= 1 && max <= 127);
			assertTrue(min < max);
		}
		assertEquals(heightmap(util, 0, 0), heightmap(util, 0, 0));
		assertNotEquals(heightmap(util, 0, 0), heightmap(util, 40, 7));
	}

	@Test
	public void terrainIsGrassOverThreeDirtOverStoneUpToTheHeight() {
		ByteBuffer h = ByteBuffer.allocateDirect(256);
		ByteBuffer b = ByteBuffer.allocateDirect(BUFF_SIZE);
		h.put(0, (byte) 64);
		h.put(1, (byte) 2);
		// Column (0,0) gets height 64 and column (0,1) gets height 2; the 7 above the surface at z
		// 65 must survive.
		b.put(addr(0, 0, 65), (byte) 7);
		util.ChunkUtilAndroidGenerateTerrain(h, b);

		assertEquals(7, b.get(addr(0, 0, 65)));
		// Traced: grass at 64, dirt from 63 to 61, stone from 60 down to 0.
		assertEquals(2, b.get(addr(0, 0, 64)));
		assertEquals(3, b.get(addr(0, 0, 63)));
		assertEquals(3, b.get(addr(0, 0, 61)));
		assertEquals(1, b.get(addr(0, 0, 60)));
		assertEquals(1, b.get(addr(0, 0, 0)));
		// A column lower than four cells has no stone
		assertEquals(2, b.get(addr(0, 1, 2)));
		assertEquals(3, b.get(addr(0, 1, 0)));
		assertEquals(0, b.get(addr(0, 1, 3)));
	}

	@Test
	public void facesAreFlaggedOnSolidCellsThatTouchAirAcrossEdgesToo() throws Exception {
		floorWorld();
		// A one-cell bump at F+1, and beside it at (5,6) a block at F+2 with air under it at F+1.
		place(0, 5, 5, F + 1);
		place(0, 5, 6, F + 2);
		place(1, 3, 15, F + 1);
		// Ids from 128 up are read as negative bytes
		block[0].put(addr(12, 12, F + 1), (byte) 200);
		util.ChunkUtilAndroidSetChunkId(7);
		util.ChunkUtilAndroidGenerateSide(side[0], height[0], block[0]);
		Map<String, Double> e = nextEvent().map;

		assertEquals(0, e.get("TASK_CODE"), 0);
		assertEquals(7, e.get("chunk_id"), 0);
		// The floor under air, and a buried cell
		assertEquals(0x20, side[0].get(addr(10, 10, F)));
		assertEquals(0, side[0].get(addr(10, 10, F - 1)));
		assertEquals(0, side[0].get(addr(12, 12, F)));
		// A bump with air above and on four sides, and an overhang with air below it too
		assertEquals(0x3e, side[0].get(addr(5, 5, F + 1)));
		assertEquals(0x3f, side[0].get(addr(5, 6, F + 2)));
		// A wall on the north chunk's edge row
		assertEquals(0x10, side[1].get(addr(3, 15, F + 1)));
		// The north chunk's flagged cell is sent once, as its address.
		assertEquals(1, e.get("northQueueSize"), 0);
		assertEquals(addr(3, 15, F + 1), e.get("northQueueVal0"), 0);
		assertEquals(0, e.get("eastQueueSize"), 0);

		// A neighbour without a block buffer counts as solid
		util.ChunkUtilAndroidResetAdjacentBlockBuff();
		util.ChunkUtilAndroidGenerateSide(side[0], height[0], block[0]);
		e = nextEvent().map;
		assertEquals(16, e.get("eastQueueSize"), 0);
		assertEquals(0x4, side[3].get(addr(0, 4, F + 1)));
	}

	@Test
	public void skylightFillsTheSkyRunsDownAShaftAndFadesSidewaysIntoTheNeighbour() throws Exception {
		floorWorld();
		// A roof at z 20 with one hole at (8,8)
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				if (x != 8 || y != 8) {
					place(0, x, y, 20);
				}
			}
		}
		block[0].put(addr(8, 7, 15), (byte) 200);
		util.ChunkUtilAndroidSetChunkId(3);
		util.ChunkUtilAndroidPrepSkylight();
		util.ChunkUtilAndroidPropagateSkylight(block[0], light[0], height[0]);
		Map<String, Double> e = nextEvent().map;

		assertEquals(1, e.get("TASK_CODE"), 0);
		// Traced: the shaft keeps 15 down to F+1, one step sideways gives 14, (0,8,15) is 8 steps
		// from x = 8 so it gets 7, and the west chunk's (15,8,15) is 9 steps away so it gets 6.
		assertEquals(15, sky(0, 3, 3, 21));
		assertEquals(15, sky(0, 3, 3, 127));
		assertEquals(15, sky(0, 8, 8, 20));
		assertEquals(15, sky(0, 8, 8, F + 1));
		assertEquals(14, sky(0, 7, 8, 15));
		assertEquals(7, sky(0, 0, 8, 15));
		assertEquals(0, sky(0, 3, 3, 20));
		assertEquals(0, sky(0, 8, 8, F));
		assertEquals(0, sky(0, 8, 7, 15));
		assertEquals(6, sky(4, 15, 8, 15));
		assertEquals(1, e.get("updateSkylightWest"), 0);
		assertTrue(holds(e, "westSkylightQueueSize", "westQueue", addr(15, 8, 15)));
	}

	@Test
	public void skylightSpreadsFromQueuedCellsAndPrepServesOneTaskOnly() throws Exception {
		floorWorld();
		util.ChunkUtilAndroidPrepSkylight();
		util.ChunkUtilAndroidPropagateSkylight(block[0], light[0], height[0]);
		nextEvent();
		for (int i = 0; i < BUFF_SIZE; i++) {
			light[0].put(i, (byte) 0);
		}
		int seed = addr(8, 8, 40);
		light[0].put(seed, (byte) 0xf0);
		util.ChunkUtilAndroidAddSkylightQueue(queue(seed), 1);
		// With no new Prep only the seed spreads: straight down it stays 15, up and sideways it
		// drops to 14, and (3,3,100), far from it, stays 0.
		util.ChunkUtilAndroidPropagateSkylight(block[0], light[0], height[0]);
		nextEvent();

		assertEquals(15, sky(0, 8, 8, F + 1));
		assertEquals(14, sky(0, 8, 8, 41));
		assertEquals(14, sky(0, 9, 8, 40));
		assertEquals(0, sky(0, 3, 3, 100));
	}

	@Test
	public void blocklightFadesByOneAStepStopsAtBlocksAndKeepsTheSkylight() throws Exception {
		floorWorld();
		for (int i = 0; i < BUFF_SIZE; i++) {
			// Skylight 5 everywhere with no block light; the torch byte 0x5e adds block light 14.
			light[0].put(i, (byte) 0x50);
		}
		int torch = addr(2, 8, F + 1);
		light[0].put(torch, (byte) 0x5e);
		block[0].put(addr(2, 9, F + 1), (byte) 200);
		util.ChunkUtilAndroidAddBlocklightQueue(queue(torch), 1);
		util.ChunkUtilAndroidPropagateBlocklight(block[0], light[0]);
		Map<String, Double> e = nextEvent().map;

		assertEquals(2, e.get("TASK_CODE"), 0);
		// Traced: 13 at x = 3 and 12 at x = 4, with skylight 5 kept; the floor and the id 200 cell
		// stay 0x50; the west chunk's (15,8) is three steps from x = 2, so it gets 11.
		assertEquals(0x5d, light[0].get(addr(3, 8, F + 1)));
		assertEquals(0x5c, light[0].get(addr(4, 8, F + 1)));
		assertEquals(0x50, light[0].get(addr(2, 8, F)));
		assertEquals(0x50, light[0].get(addr(2, 9, F + 1)));
		assertEquals(11, blocklight(4, 15, 8, F + 1));
		assertEquals(1, e.get("updateBlocklightWest"), 0);
		assertTrue(holds(e, "westBlocklightQueueSize", "westQueue", addr(15, 8, F + 1)));
	}

	@Test
	public void blocklightRemovalClearsItsLightAndRelightsFromAnotherSource() throws Exception {
		floorWorld();
		int torch = addr(4, 8, F + 1);
		int other = addr(12, 8, F + 1);
		// Sources of 14 at x = 4 and 10 at x = 12: at x = 8 they give 14 - 4 = 10 and 10 - 4 = 6,
		// and the larger value, 10, wins.
		light[0].put(torch, (byte) 14);
		light[0].put(other, (byte) 10);
		util.ChunkUtilAndroidAddBlocklightQueue(queue(torch, other), 2);
		util.ChunkUtilAndroidPropagateBlocklight(block[0], light[0]);
		nextEvent();
		assertEquals(10, blocklight(0, 8, 8, F + 1));
		// An id from 128 up beside the cleared area, which the relight reaches
		block[0].put(addr(8, 9, F + 1), (byte) 200);
		util.ChunkUtilAndroidAddBlocklightRemoveQueue(queue(torch), 1);
		util.ChunkUtilAndroidRemoveBlocklight(block[0], light[0]);
		Map<String, Double> e = nextEvent().map;

		assertEquals(3, e.get("TASK_CODE"), 0);
		// After removal only the source of 10 is left: 6 at x = 8, 2 at x = 4, and 0 at x = 2, ten
		// steps away.
		assertEquals(10, blocklight(0, 12, 8, F + 1));
		assertEquals(6, blocklight(0, 8, 8, F + 1));
		assertEquals(2, blocklight(0, 4, 8, F + 1));
		assertEquals(0, blocklight(0, 8, 9, F + 1));
		assertEquals(0, blocklight(0, 2, 8, F + 1));
		// The removed torch's light had reached the west chunk, so that chunk's edge cell goes
		// into the west remove queue.
		assertTrue(holds(e, "westBlocklightRemoveQueueSize", "westRemoveQueue", addr(15, 8, F + 1)));
	}

	@Test
	public void skylightRemovalEmptiesTheShaftUnderANewBlockAndReportsTheNeighbour() throws Exception {
		floorWorld();
		util.ChunkUtilAndroidPrepSkylight();
		util.ChunkUtilAndroidPropagateSkylight(block[0], light[0], height[0]);
		nextEvent();

		// Column (0,8) lies on the west edge; the opaque block goes in before the removal job
		// runs, so that job sees the cell as solid.
		int placed = addr(0, 8, 30);
		block[0].put(placed, (byte) 200);
		util.ChunkUtilAndroidAddSkylightRemoveQueue(queue(placed), 1);
		util.ChunkUtilAndroidRemoveSkylight(block[0], light[0], height[0]);
		Map<String, Double> e = nextEvent().map;

		assertEquals(4, e.get("TASK_CODE"), 0);
		// Traced: the new block holds 0, the cell above keeps 15, and the shaft below relights to
		// 14 from its lit sides.
		assertEquals(0, sky(0, 0, 8, 30));
		assertEquals(15, sky(0, 0, 8, 31));
		assertEquals(14, sky(0, 0, 8, 29));
		assertEquals(14, sky(0, 0, 8, F + 1));
		// Only the bottom of the shaft had lit its west neighbour, at 14
		assertEquals(1, e.get("westSkylightRemoveQueueSize"), 0);
		assertEquals(addr(15, 8, F + 1), e.get("westRemoveQueue0"), 0);
	}

	@Test
	public void savedChunkLoadsBackAndMissingFilesReadAsAbsent() throws Exception {
		ByteBuffer saved = ByteBuffer.allocateDirect(BUFF_SIZE);
		for (int i = 0; i < BUFF_SIZE; i++) {
			// i*31 as a byte changes from cell to cell, so a shifted or dropped byte breaks the
			// equality below.
			saved.put(i, (byte) (i * 31));
		}
		util.ChunkUtilAndroidSetChunkId(9);
		util.ChunkUtilAndroidSaveChunk(saved, 3, -2);
		Map<String, Double> e = nextEvent().map;
		assertEquals(5, e.get("TASK_CODE"), 0);
		assertEquals(9, e.get("chunk_id"), 0);
		assertEquals(1.0, util.ChunkUtilAndroidChunkFileExists(3, -2), 0);
		assertEquals(BUFF_SIZE, util.ChunkUtilAndroidChunkFileSize(3, -2), 0);

		ByteBuffer loaded = ByteBuffer.allocateDirect(BUFF_SIZE);
		util.ChunkUtilAndroidLoadChunk(loaded, 3, -2);
		e = nextEvent().map;
		assertEquals(6, e.get("TASK_CODE"), 0);
		assertEquals(9, e.get("chunk_id"), 0);
		saved.rewind();
		// equals compares from position to limit, and the load advanced loaded's position.
		loaded.rewind();
		assertEquals(saved, loaded);

		assertEquals(0.0, util.ChunkUtilAndroidChunkFileExists(30, 30), 0);
		assertEquals(0, util.ChunkUtilAndroidChunkFileSize(30, 30), 0);
		ByteBuffer untouched = ByteBuffer.allocateDirect(BUFF_SIZE);
		// With no file, LoadChunk still posts its event and only logs the failure under the tag
		// yoyo.
		util.ChunkUtilAndroidLoadChunk(untouched, 30, 30);
		assertEquals(6, nextEvent().map.get("TASK_CODE"), 0);
		assertFalse(ShadowLog.getLogsForTag("yoyo").isEmpty());
		assertEquals(0, untouched.position());
		assertEquals(ByteBuffer.allocateDirect(BUFF_SIZE), untouched);
	}

	@Test
	public void frustumShowsTheChunkAheadAndCullsThoseBehindAndBeside() {
		// Camera in chunk (0,0) looking along +x; the grid is 3 by 5 chunks from (-1,-2)
		ByteBuffer visible = ByteBuffer.allocateDirect(15);
		// The camera is at (64,128,1024) in world units and chunks are 256 wide; index i*5+j is
		// chunk (i-1, j-2).
		util.ChunkUtilAndroidFrustumBuild(camera(64, 128, 1024), 3, 5);
		util.ChunkUtilAndroidFrustumCheckBounds(visible, -1, -2);

		// Traced through Frustum's planes: (-1,0) spans x from -256 to 0, behind the near plane x
		// = 65; (0,-2) has its best corner at (256,-256), and 192 - 384 < 0 fails the left plane;
		// (1,-2) reaches x 512, and 448 - 384 = 64 passes.
		assertEquals(1, visible.get(1 * 5 + 2));
		assertEquals(0, visible.get(0 * 5 + 2));
		assertEquals(0, visible.get(1 * 5 + 0));
		// Further ahead the view is wider, and a chunk that crosses its edge counts as seen
		assertEquals(1, visible.get(2 * 5 + 0));
	}
}
