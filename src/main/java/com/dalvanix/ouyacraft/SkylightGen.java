/*
 * Computes sky lighting for one 16×16×128 chunk inside a Runnable and reports the result to the
 * game runner as an asynchronous event. Callers first pass in the chunk's light, block and
 * heightmap buffers, the opacity table and the four neighbours' buffers. They then either set the
 * prep flag or seed the BFS queue with addresses before run executes. run optionally floods open
 * sky with full light and then spreads light breadth-first through non-opaque blocks, writing
 * straight into neighbour light buffers when light crosses a chunk edge. It finishes by sending a
 * map with per-side flags and the crossed addresses.
 */
package com.dalvanix.ouyacraft;

import com.yoyogames.runner.RunnerJNILib;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

class SkylightGen implements Runnable {
	//~ Util
	int EVENT_OTHER_SOCIAL	=	70;
	int TASK_CODE			= 	1;
	int chunk_id			=	0;
	
	/**
	 * Direction codes accepted by the three neighbour setters; any other value falls through every
	 * case and changes nothing.
	 */
	final int NORTH			= 	1;
	final int SOUTH			=	2;
	final int EAST			=	3;
	final int WEST			=	4;
	
	final int CHUNK_WIDTH	=	16;
	final int CHUNK_LENGTH	=	16;
	final int CHUNK_HEIGHT	=	128;
	
	/**
	 * This chunk's buffers: light and block bytes are indexed by blockToAddr, and the heightmap by
	 * x * 16 + z.
	 */
	ByteBuffer 	lightBuff;
	ByteBuffer	blockBuff;
	ByteBuffer	heightmapBuff;
	
	/**
	 * Neighbour block and light buffers are only read when a step crosses that side's edge, but
	 * nothing checks for null before use.
	 */
	ByteBuffer northBlockBuff;
	ByteBuffer	southBlockBuff;
	ByteBuffer	eastBlockBuff;
	ByteBuffer	westBlockBuff;
	
	ByteBuffer northLightBuff;
	ByteBuffer	southLightBuff;
	ByteBuffer	eastLightBuff;
	ByteBuffer	westLightBuff;
	
	/**
	 * Prep reads a neighbour heightmap for every edge column, so all four must be set whenever
	 * prepSkylight is true.
	 */
	ByteBuffer northHeightmapBuff;
	ByteBuffer	southHeightmapBuff;
	ByteBuffer	eastHeightmapBuff;
	ByteBuffer	westHeightmapBuff;
	
	boolean prepSkylight	=	false;
	
	/**
	 * Indexed by block id read as an unsigned byte; a zero entry means light may pass through that
	 * block.
	 */
	ByteBuffer 	blockOpaque;
	
	/**
	 * The main queue holds flat addresses in this chunk, while each side queue collects addresses
	 * in that neighbour whose light was raised here.
	 */
	Queue<Integer> skylightBfsQueue		=	new LinkedList<Integer>();
	Queue<Integer> northSkylightQueue	= 	new LinkedList<Integer>();
	Queue<Integer> southSkylightQueue	=	new LinkedList<Integer>();
	Queue<Integer> eastSkylightQueue	=	new LinkedList<Integer>();
	Queue<Integer> westSkylightQueue	=	new LinkedList<Integer>();
	
	/**
	 * Set when light reaches or is blocked at the matching edge column; run reports them and never
	 * clears them.
	 */
	boolean updateSkylightNorth	=	false;
	boolean updateSkylightSouth	=	false;
	boolean updateSkylightEast	=	false;
	boolean updateSkylightWest	=	false;
	
	SkylightGen(ByteBuffer lb, ByteBuffer bb,
			ByteBuffer hb) {
		this.lightBuff		=	lb;
		this.blockBuff		=	bb;
		this.heightmapBuff	=	hb;
	}
	
	public void SkylightGenSetChunkId(int id) {
		this.chunk_id	= id;
	}
	
	public void	SkylightGenSetOpaque(ByteBuffer bo) {
		this.blockOpaque	=	bo;
	}
	
	public void	SkylightGenSetBlockBuff(int direction, ByteBuffer tmpBuff) {
		switch(direction) {
		case NORTH:
			northBlockBuff =	tmpBuff;
			break;
			
		case SOUTH:
			southBlockBuff =	tmpBuff;
			break;
			
		case EAST:
			eastBlockBuff =	tmpBuff;
			break;
			
		case WEST:
			westBlockBuff =	tmpBuff;
			break;
		}
	}
	
	/**
	 * The direction arrives as a double and is truncated to an int before matching the codes.
	 */
	public void	SkylightGenSetLightBuff(double direction_double, ByteBuffer tmpBuff) {
		int direction	=	(int)direction_double;
		switch(direction) {
		case NORTH:
			northLightBuff =	tmpBuff;
			break;
			
		case SOUTH:
			southLightBuff =	tmpBuff;
			break;
			
		case EAST:
			eastLightBuff =	tmpBuff;
			break;
			
		case WEST:
			westLightBuff =	tmpBuff;
			break;
		}
	}
	
	public void	SkylightGenSetHeightmapBuff(double direction_double, ByteBuffer tmpBuff) {
		int direction	=	(int)direction_double;
		switch(direction) {
		case NORTH:
			northHeightmapBuff =	tmpBuff;
			break;
			
		case SOUTH:
			southHeightmapBuff =	tmpBuff;
			break;
			
		case EAST:
			eastHeightmapBuff =	tmpBuff;
			break;
			
		case WEST:
			westHeightmapBuff =	tmpBuff;
			break;
		}
	}
	
	/**
	 * Seeds propagation from a given flat address, so light can spread from chosen blocks without
	 * running the prep pass.
	 */
	public void SkylightGenAddQueue(Integer index) {
		skylightBfsQueue.offer(index);
	}
	
	public void SkylightGenSetPrepSkylight(boolean ps) {
		prepSkylight	=	ps;
	}
	
	// Skylight is stored in the upper 4 bits of each light byte
	private byte getSkylight(ByteBuffer lightBuff, int addr) {
		byte b = lightBuff.get(addr);
		return (byte) ((b >> 4) & 0x0F);
	}

	/**
	 * Replaces only the high nibble, keeping the low four bits, so level must be within 0 to 15;
	 * for example, byte 0x3A with level 12 becomes 0xCA.
	 */
	private void setSkylight(ByteBuffer lightBuff, int addr, byte level) {
		byte b = lightBuff.get(addr);
		byte a = (byte)(((level << 4) | (b & 0x0F)));
		
		lightBuff.put(addr, a);
	}
	
	private void SkylightGenPrepSkylight() {
		// Set all blocks above the highest point of the column and its
		// neighbours to max light, and seed the propagation at that point.
		for (int x = 0; x < CHUNK_WIDTH; x++) {
			for (int z = 0; z < CHUNK_LENGTH; z++) {
				// Example: own height 60 gives 61, and neighbour heights 64, 58, 70 and 62 raise
				// it to 70, so y 70 to 127 (58 cells) get level 15.
				int lowestPoint = heightmapBuff.get(x * CHUNK_WIDTH + z) + 1;
				
				byte northY	= 0;
				if (z == 0) {
					northY	=	northHeightmapBuff.get(x * CHUNK_WIDTH + CHUNK_LENGTH - 1);
				}
				else {
					northY	=	heightmapBuff.get(x * CHUNK_WIDTH + z - 1);
				}
				
				byte southY	= 0;
				if (z == CHUNK_LENGTH - 1) {
					southY	=	southHeightmapBuff.get(x * CHUNK_WIDTH + 0);
				}
				else {
					southY	=	heightmapBuff.get(x * CHUNK_WIDTH + z + 1);
				}
				
				byte eastY	=	0;
				if (x == CHUNK_WIDTH - 1) {
					eastY	=	eastHeightmapBuff.get(0 * CHUNK_LENGTH + z);
				}
				else {
					eastY	=	heightmapBuff.get((x + 1) * CHUNK_WIDTH + z);
				}
				
				byte westY	=	0;
				if (x == 0) {
					westY	=	westHeightmapBuff.get((CHUNK_WIDTH - 1) * CHUNK_LENGTH + z);
				}
				else {
					westY	=	heightmapBuff.get((x - 1) * CHUNK_WIDTH + z);
				}
				
				// Neighbour heights are compared without the +1, so a column lying below a taller
				// neighbour starts its full-light fill at that neighbour's height.
				lowestPoint = Math.max(lowestPoint, northY);
				lowestPoint = Math.max(lowestPoint, southY);
				lowestPoint = Math.max(lowestPoint, eastY);
				lowestPoint = Math.max(lowestPoint, westY);
				
				for (int y = 0; y < CHUNK_HEIGHT - lowestPoint; y++) {
					setSkylight(lightBuff, blockToAddr(x, z, lowestPoint + y), (byte) 15);
				}
				
				// Only the lowest lit cell is queued; light spreading from it reaches sideways and
				// down into the unlit region below.
				skylightBfsQueue.offer(blockToAddr(x, z, lowestPoint));
			}
		}
	}
	
	private void SkylightGenPropagateSkylight() {
		while (!skylightBfsQueue.isEmpty()) {
			int index = skylightBfsQueue.poll();
			
			// index to 3d conversion
			// Decodes the address built by blockToAddr. For example, 2307 gives x = 2307 / 2048 =
			// 1, z = 2307 / 128 - 16 = 2 and y = 2307 - 18 * 128 = 3.
			int x	=	index / CHUNK_WIDTH / CHUNK_HEIGHT;
			int z 	=	index / CHUNK_HEIGHT - x * CHUNK_WIDTH;
			int y 	=	index - ((x * CHUNK_WIDTH + z) * CHUNK_HEIGHT);
			
			int lightLevel = getSkylight(lightBuff, index);
			
			// Up
			if (y + 1 < CHUNK_HEIGHT) {
				byte nbBlock = blockBuff.get(blockToAddr(x, z, y + 1));
				int upLightLevel = getSkylight(lightBuff, blockToAddr(x, z, y + 1));
				
				if (blockOpaque.get(nbBlock & 0xFF) == 0 && upLightLevel + 2 <= lightLevel) {
					setSkylight(lightBuff, blockToAddr(x, z, y + 1), (byte) Math.max(lightLevel - 1, 0));
					skylightBfsQueue.offer(blockToAddr(x, z, y + 1));
				}
			}
			
			// Down: full skylight passes downwards without falloff
			if (y - 1 >= 0) {
				byte nbBlock = blockBuff.get(blockToAddr(x, z, y - 1));
				byte downLightLevel = getSkylight(lightBuff, blockToAddr(x, z, y - 1));
				
				if (blockOpaque.get(nbBlock & 0xFF) == 0 && downLightLevel + 1 <= lightLevel) {
					int newLightLevel = lightLevel;
					if (lightLevel != 15) {
						newLightLevel--;
					}
					
					setSkylight(lightBuff, blockToAddr(x, z, y - 1), (byte) newLightLevel);
					skylightBfsQueue.offer(blockToAddr(x, z, Math.max(y - 1, 0)));
				}
			}
			
			// North
			byte nbBlock;
			int northLightLevel;
			if (z - 1 >= 0) {
				nbBlock = blockBuff.get(blockToAddr(x, z - 1, y));
				northLightLevel = getSkylight(lightBuff, blockToAddr(x, z - 1, y));
			} else {
				nbBlock = northBlockBuff.get(blockToAddr(x, 15, y));
				northLightLevel = getSkylight(northLightBuff, blockToAddr(x, 15, y));
			}

			// Block ids index the opacity table as unsigned bytes, and 0 there means light passes.
			if (blockOpaque.get(nbBlock & 0xFF) == 0) {
				// The +2 test means the neighbour's level is below lightLevel - 1, so each write
				// strictly raises a level and the BFS terminates.
				if (northLightLevel + 2 <= lightLevel) {
					if (z - 1 >= 0) {
						setSkylight(lightBuff, blockToAddr(x, z - 1, y), (byte) Math.max(lightLevel - 1, 0));
						skylightBfsQueue.offer(blockToAddr(x, z - 1, y));
						// Reaching column z = 0 marks the north side as changed, so the neighbour
						// can be refreshed.
						if (z - 1 == 0) {
							updateSkylightNorth	=	true;
						}
					} else {
						// Across the edge, light is written directly into the neighbour's buffer
						// and its address is recorded for that chunk rather than queued here.
						northSkylightQueue.offer(blockToAddr(x, 15, y));
						setSkylight(northLightBuff, blockToAddr(x, 15, y), (byte) Math.max(lightLevel - 1, 0));
					}
				}
			}
			else {
				// An opaque neighbour across the north edge also sets the flag, even though no
				// light moved.
				if (z == 0) {
					updateSkylightNorth = true;
				}
			}
			
			// South
			int southLightLevel;
			if (z + 1 < CHUNK_LENGTH) {
				nbBlock = blockBuff.get(blockToAddr(x, z + 1, y));
				southLightLevel = getSkylight(lightBuff, blockToAddr(x, z + 1, y));
			} else {
				// The south neighbour is read at its z = 0 row, matching this chunk's z = 15 row.
				nbBlock = southBlockBuff.get(blockToAddr(x, 0, y));
				southLightLevel = getSkylight(southLightBuff, blockToAddr(x, 0, y));
			}

			if (blockOpaque.get(nbBlock & 0xFF) == 0) {
				if (southLightLevel + 2 <= lightLevel) {
					if (z + 1 < CHUNK_LENGTH) {
						setSkylight(lightBuff, blockToAddr(x, z + 1, y), (byte) Math.max(lightLevel - 1, 0));
						skylightBfsQueue.offer(blockToAddr(x, z + 1, y));
						if (z + 1 == CHUNK_LENGTH - 1) {
							updateSkylightSouth	=	true;
						}
					} else {
						southSkylightQueue.offer(blockToAddr(x, 0, y));
						setSkylight(southLightBuff, blockToAddr(x, 0, y), (byte) Math.max(lightLevel - 1, 0));
					}
				}
			}
			else {
				if (z == CHUNK_LENGTH - 1) {
					updateSkylightSouth = true;
				}
			}

			// West
			int westLightLevel;
			if (x - 1 >= 0) {
				nbBlock = blockBuff.get(blockToAddr(x - 1, z, y));
				westLightLevel = getSkylight(lightBuff, blockToAddr(x - 1, z, y));
			} else {
				// The west neighbour is read at its last x column, adjoining this chunk's x = 0.
				nbBlock = westBlockBuff.get(blockToAddr(CHUNK_WIDTH - 1, z, y));
				westLightLevel = getSkylight(westLightBuff, blockToAddr(CHUNK_WIDTH - 1, z, y));
			}

			if (blockOpaque.get(nbBlock & 0xFF) == 0) {
				if (westLightLevel + 2 <= lightLevel) {
					if (x - 1 >= 0) {
						setSkylight(lightBuff, blockToAddr(x - 1, z, y), (byte) Math.max(lightLevel - 1, 0));
						skylightBfsQueue.offer(blockToAddr(x - 1, z, y));
						if (x - 1 == 0) {
							updateSkylightWest = true;
						}
					} else {
						westSkylightQueue.offer(blockToAddr(CHUNK_WIDTH - 1, z, y));
						setSkylight(westLightBuff, blockToAddr(CHUNK_WIDTH - 1, z, y), (byte) Math.max(lightLevel - 1, 0));
					}
				}
			} else {
				if (x == 0) {
					updateSkylightWest = true;
				}
			}

			// East
			int eastLightLevel;
			if (x + 1 < CHUNK_WIDTH) {
				nbBlock = blockBuff.get(blockToAddr(x + 1, z, y));
				eastLightLevel = getSkylight(lightBuff, blockToAddr(x + 1, z, y));
			} else {
				// The east neighbour is read at its x = 0 column, adjoining this chunk's last
				// column.
				nbBlock = eastBlockBuff.get(blockToAddr(0, z, y));
				eastLightLevel = getSkylight(eastLightBuff, blockToAddr(0, z, y));
			}

			if (blockOpaque.get(nbBlock & 0xFF) == 0) {
				if (eastLightLevel + 2 <= lightLevel) {
					if (x + 1 < CHUNK_WIDTH) {
						setSkylight(lightBuff, blockToAddr(x + 1, z, y), (byte) Math.max(lightLevel - 1, 0));
						skylightBfsQueue.offer(blockToAddr(x + 1, z, y));
						if (x + 1 == CHUNK_WIDTH - 1) {
							updateSkylightEast = true;
						}
					} else {
						eastSkylightQueue.offer(blockToAddr(0, z, y));
						setSkylight(eastLightBuff, blockToAddr(0, z, y), (byte) Math.max(lightLevel - 1, 0));
					}
				}
			} else {
				if (x == CHUNK_WIDTH - 1) {
					updateSkylightEast = true;
				}
			}
		}
	}
	
	@Override
	public void run() {
		// Without prep, propagation only processes addresses previously added through
		// SkylightGenAddQueue.
		if (prepSkylight) {
			SkylightGenPrepSkylight();
		}
		
		SkylightGenPropagateSkylight();
		
		//~ DsMap
		int map	=RunnerJNILib.jCreateDsMap(null, null, null);
		
		//~ Data
		RunnerJNILib.DsMapAddDouble(map, "chunk_id", chunk_id);
		RunnerJNILib.DsMapAddDouble(map, "TASK_CODE", TASK_CODE);
		
		// Booleans are sent as doubles 1 or 0, since only double values are added to the map.
		if (updateSkylightNorth) {
			RunnerJNILib.DsMapAddDouble(map, "updateSkylightNorth", 1);
		}
		else {
			RunnerJNILib.DsMapAddDouble(map, "updateSkylightNorth", 0);
		}
		
		if (updateSkylightSouth) {
			RunnerJNILib.DsMapAddDouble(map, "updateSkylightSouth", 1);
		}
		else {
			RunnerJNILib.DsMapAddDouble(map, "updateSkylightSouth", 0);
		}
		
		if (updateSkylightEast) {
			RunnerJNILib.DsMapAddDouble(map, "updateSkylightEast", 1);
		}
		else {
			RunnerJNILib.DsMapAddDouble(map, "updateSkylightEast", 0);
		}
		
		if (updateSkylightWest) {
			RunnerJNILib.DsMapAddDouble(map, "updateSkylightWest", 1);
		}
		else {
			RunnerJNILib.DsMapAddDouble(map, "updateSkylightWest", 0);
		}
		
		// Sizes are written before the queues are drained, giving the receiver the count of
		// numbered keys to read for each side.
		RunnerJNILib.DsMapAddDouble(map, "northSkylightQueueSize", northSkylightQueue.size());
		RunnerJNILib.DsMapAddDouble(map, "southSkylightQueueSize", southSkylightQueue.size());
		RunnerJNILib.DsMapAddDouble(map, "eastSkylightQueueSize", eastSkylightQueue.size());
		RunnerJNILib.DsMapAddDouble(map, "westSkylightQueueSize", westSkylightQueue.size());
		
		// Each address becomes a key such as northQueue0, northQueue1 and so on; polling empties
		// the side queues for a later run.
		int northCounter	=	0;
		while(!northSkylightQueue.isEmpty()) {
			double tmp	=	northSkylightQueue.poll();
			RunnerJNILib.DsMapAddDouble(map, "northQueue" + northCounter, tmp);
			northCounter++;
		}
		
		int southCounter	=	0;
		while(!southSkylightQueue.isEmpty()) {
			double tmp	=	southSkylightQueue.poll();
			RunnerJNILib.DsMapAddDouble(map, "southQueue" + southCounter, tmp);
			southCounter++;
		}
		
		int eastCounter	=	0;
		while(!eastSkylightQueue.isEmpty()) {
			double tmp	=	eastSkylightQueue.poll();
			RunnerJNILib.DsMapAddDouble(map, "eastQueue" + eastCounter, tmp);
			eastCounter++;
		}
		
		int westCounter	=	0;
		while(!westSkylightQueue.isEmpty()) {
			double tmp	=	westSkylightQueue.poll();
			RunnerJNILib.DsMapAddDouble(map, "westQueue" + westCounter, tmp);
			westCounter++;
		}
		
		// Posting the event is the last step, after every key has been added.
		RunnerJNILib.CreateAsynEventWithDSMap(map, EVENT_OTHER_SOCIAL);
	}
	
	//~ AUXILIARY FUNCTIONS
	private int blockToAddr(int x, int z, int y) {
		// Coordinates are clamped into the chunk, so x = -1 maps to x = 0 rather than outside the
		// buffer.
		if (x < 0) { x = 0; }
		if (z < 0) { z = 0; }
		if (y < 0) { y = 0; }
		if (x >= CHUNK_WIDTH)	{ x = CHUNK_WIDTH - 1; }
		if (z >= CHUNK_LENGTH)	{ z = CHUNK_LENGTH - 1; }
		if (y >= CHUNK_HEIGHT)	{ y = CHUNK_HEIGHT - 1; }

		// y varies fastest, then z, then x; for example (0, 1, 5) gives 133, so each column's 128
		// cells are contiguous.
		return (x * CHUNK_WIDTH + z) * CHUNK_HEIGHT + y;
	}
}
