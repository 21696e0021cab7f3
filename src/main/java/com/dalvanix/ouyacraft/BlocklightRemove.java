/*
 * Recomputes block light in one 16x16x128 chunk after light sources are taken away, as a
 * background task whose result is posted back to the game runner. Callers hand in the chunk's
 * light and block buffers, per-side buffers of the four neighbour chunks, an opacity table and the
 * indices that lose light, then run it. run() zeroes those cells and spreads the darkening outward
 * breadth-first. It then refills the cleared area from any brighter cells met at its border,
 * writing all changes into the given buffers in place. Cells across a chunk edge are not searched
 * further; their indices are collected per side and, with flags for the edges touched, packed into
 * a runner map and sent as an asynchronous event.
 */
package com.dalvanix.ouyacraft;

import com.yoyogames.runner.RunnerJNILib;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Queues and flags are instance state filled during run(); the flags are never cleared, so a run
 * reports every edge flagged since the instance was made.
 */
class BlocklightRemove implements Runnable
{
    /**
     * Event type passed to CreateAsynEventWithDSMap at the end of run(); TASK_CODE is stored in
     * the map under the key of the same name.
     */
    int EVENT_OTHER_SOCIAL = 70;
    int TASK_CODE = 3;
    int chunk_id = 0;

    /**
     * One byte per cell at the index from blockToAddr: lightBuff keeps light in the low 4 bits
     * (0..15) and blockBuff holds a block id that is looked up in blockOpaque.
     */
    ByteBuffer blockBuff = null;
    ByteBuffer lightBuff = null;
    ByteBuffer blockOpaque = null;

    /**
     * Read only by propagateBlocklight when the fill reaches the matching edge; each must be set
     * before run() for any edge the search can reach, or that read throws NullPointerException.
     */
    ByteBuffer northBlockBuff = null;
    ByteBuffer southBlockBuff = null;
    ByteBuffer eastBlockBuff = null;
    ByteBuffer westBlockBuff = null;

    /**
     * Read by both passes when a cell sits on the matching edge; only propagateBlocklight writes
     * into them.
     */
    ByteBuffer northLightBuff = null;
    ByteBuffer southLightBuff = null;
    ByteBuffer eastLightBuff = null;
    ByteBuffer westLightBuff = null;

    /**
     * Side codes accepted by SetBlockBuff and SetLightBuff; by the lookups below, north is z-1,
     * south z+1, east x+1 and west x-1.
     */
    final int NORTH = 1;
    final int SOUTH = 2;
    final int EAST = 3;
    final int WEST = 4;

    /**
     * indexQueue holds raw indices from AddRemoveQueue; blocklightRemoveBfsQueue holds alternating
     * pairs of index then old level, so it is always polled two at a time; blocklightBfsQueue
     * holds cells whose current light is spread.
     */
    Queue<Integer> indexQueue = new LinkedList<>();
    Queue<Integer> blocklightRemoveBfsQueue = new LinkedList<>();
    Queue<Integer> blocklightBfsQueue = new LinkedList<>();

    /**
     * Indices already in the neighbour chunk's own coordinates, filled by both passes for cells
     * across an edge that need light spread from there; run() drains them into the map.
     */
    Queue<Integer> northBlocklightQueue = new LinkedList<>();
    Queue<Integer> southBlocklightQueue = new LinkedList<>();
    Queue<Integer> eastBlocklightQueue = new LinkedList<>();
    Queue<Integer> westBlocklightQueue = new LinkedList<>();
 
	/**
	 * Neighbour-chunk cells that should be darkened; their light is not changed here, only their
	 * indices are reported.
	 */
	Queue<Integer> northBlocklightRemoveQueue = new LinkedList<>();
    Queue<Integer> southBlocklightRemoveQueue = new LinkedList<>();
    Queue<Integer> eastBlocklightRemoveQueue = new LinkedList<>();
    Queue<Integer> westBlocklightRemoveQueue = new LinkedList<>();
	
	/**
	 * Set when work touches this chunk's edge row on that side (z=0 north, z=15 south, x=15 east,
	 * x=0 west); sent as 1 or 0.
	 */
	boolean updateBlocklightNorth = false;
	boolean updateBlocklightSouth = false;
	boolean updateBlocklightEast = false;
	boolean updateBlocklightWest = false;

    final int CHUNK_WIDTH = 16;
    final int CHUNK_LENGTH = 16;
    final int CHUNK_HEIGHT = 128;
    final int BUFF_SIZE = CHUNK_WIDTH * CHUNK_LENGTH * CHUNK_HEIGHT;    // 32768
    int count = 0;

    /**
     * Only the centre buffers come in here; opacity and neighbour buffers arrive through the
     * setters before run().
     */
    BlocklightRemove(ByteBuffer lightBuff, ByteBuffer blockBuff) {
        this.lightBuff = lightBuff;
        this.blockBuff = blockBuff;
    }

    /**
     * Masking keeps the result in 0..15 even when the byte's top bit is set; example 0xA7 gives 7.
     */
    private byte getBlocklight(ByteBuffer buff, int index) {
        return (byte) (buff.get(index) & 0xF);
    }
	
	/**
	 * Replaces the low nibble and keeps the high one, so light must be 0..15; example 0xA7 with
	 * light 3 becomes 0xA3.
	 */
	private void setBlocklight(ByteBuffer buff, int index, int light) {
        buff.put(index, (byte) ((buff.get(index) & 0xF0) | light));
    }

    /**
     * Only echoed back under chunk_id in the result map.
     */
    public void SetChunkId(int chunk_id) {
        this.chunk_id = chunk_id;
    }

    /**
     * Seeds the relight pass directly with an index in 0..32767; the cell's level at run time is
     * what gets spread.
     */
    public void AddQueue(Integer index) {
        blocklightBfsQueue.offer(index);
    }
	
	/**
	 * The level is read only when convertQueue runs, so the buffer must still hold the old light
	 * then. A duplicate index reads 0 the second time, and a removed level of 0 sends every
	 * neighbour to the relight queue instead of darkening any.
	 */
	public void AddRemoveQueue(Integer index) {
        indexQueue.offer(index);
    }

    /**
     * Indexed by the block byte read as 0..255; an entry of 0 lets light through. It must be set
     * before run().
     */
    public void SetOpaque(ByteBuffer buff) {
        this.blockOpaque = buff;
    }

    /**
     * side arrives as a double and is truncated by the cast, so 1.0 to 4.0 pick a side and any
     * other value is ignored.
     */
    public void SetBlockBuff(double side ,ByteBuffer buff) {
        switch ((int) side) {
            case NORTH:
                northBlockBuff = buff;
                break;
            case SOUTH:
                southBlockBuff = buff;
                break;
            case EAST:
                eastBlockBuff = buff;
                break;
            case WEST:
                westBlockBuff = buff;
                break;
        }
    }

    /**
     * Same side codes as SetBlockBuff.
     */
    public void SetLightBuff(double side ,ByteBuffer buff) {
        switch ((int) side) {
            case NORTH:
                northLightBuff = buff;
                break;
            case SOUTH:
                southLightBuff = buff;
                break;
            case EAST:
                eastLightBuff = buff;
                break;
            case WEST:
                westLightBuff = buff;
                break;
        }
    }

    /**
     * Clears each seed before the search and keeps its old level as the strength of the darkness
     * to spread; example: index 4500 holding 12 becomes 0 and the pair (4500, 12) is queued.
     */
    private void convertQueue() {
        while (!indexQueue.isEmpty()) {
            int index = indexQueue.poll();
            byte light = getBlocklight(lightBuff, index);
            setBlocklight(lightBuff, index, 0);
			blocklightRemoveBfsQueue.offer(index);
			blocklightRemoveBfsQueue.offer((int) light);
        }
    }

    /**
     * Each face neighbour is compared with the removed level: a lit neighbour strictly dimmer is
     * taken as lit by the removed light, zeroed at once and queued with its own level; one at
     * least as bright is left alone and queued for relight. Zeroing when queuing makes the != 0
     * test fail later, so a cell is darkened once. Opacity is not consulted. Example: removing 14,
     * a neighbour at 13 is cleared and queued as (index, 13), a neighbour at 15 goes to
     * blocklightBfsQueue.
     */
    private void propagateBlocklightRemoval() {
        while (!blocklightRemoveBfsQueue.isEmpty()) {
			count++;
			int index = blocklightRemoveBfsQueue.poll();
			// Second half of the pair; index and level fall out of step unless every offer comes
			// in pairs.
			byte lightDecrease = (byte) (int) blocklightRemoveBfsQueue.poll();
			
			// Inverse of blockToAddr. Example: index 4500 gives x = 4500/2048 = 2, z = 4500/128 -
			// 2*16 = 3, y = 4500 - 35*128 = 20.
			int x = index / CHUNK_WIDTH / CHUNK_HEIGHT;
            int z = index / CHUNK_HEIGHT - x * CHUNK_WIDTH;
            int y = index - (x * CHUNK_WIDTH + z) * CHUNK_HEIGHT;
			/////////////////////// CHECK TOP //////////////////////////
			if (y +1 < CHUNK_HEIGHT) { // TOP has block
				byte neighborLight = getBlocklight(lightBuff, blockToAddr(x, z, y +1));
				// With a removed level of at least 1 a dark neighbour matches neither branch and
				// is skipped.
				if (neighborLight != 0 && neighborLight < lightDecrease) {
					int setIndex = blockToAddr(x, z, y +1);
					blocklightRemoveBfsQueue.offer(setIndex); //去除
					blocklightRemoveBfsQueue.offer((int) neighborLight);
	                setBlocklight(lightBuff, setIndex, 0);
	            } else if (neighborLight >= lightDecrease) { //  相鄰的光度比來源高, 在重新灌水.
	                blocklightBfsQueue.offer(blockToAddr(x, z, y +1));
	            }
			}
			
			/////////////////////// CHECK BOTTOM //////////////////////////
			if (y -1 >= 0) { // BOTTOM has block
				byte neighborLight = getBlocklight(lightBuff, blockToAddr(x, z, y -1));
				if (neighborLight != 0 && neighborLight < lightDecrease) {
					int setIndex = blockToAddr(x, z, y -1);
					blocklightRemoveBfsQueue.offer(setIndex); //去除
					blocklightRemoveBfsQueue.offer((int) neighborLight);
	                setBlocklight(lightBuff, setIndex, 0);
	            } else if (neighborLight >= lightDecrease) { //  相鄰的光度比來源高, 在重新灌水.
	                blocklightBfsQueue.offer(blockToAddr(x, z, y -1));
	            }
			}
			
			//////////////////////// CHECK NORTH ///////////////////////////
            if (z -1 >= 0) { // NORTH has block
				byte neighborLight = getBlocklight(lightBuff, blockToAddr(x, z -1, y));
				// Flagged just for looking at an edge cell, whether or not its light changes.
				if (z -1 == 0) updateBlocklightNorth = true;
				if (neighborLight != 0 && neighborLight < lightDecrease) {
					int setIndex = blockToAddr(x, z -1, y);
					blocklightRemoveBfsQueue.offer(setIndex);
					blocklightRemoveBfsQueue.offer((int) neighborLight);
	                setBlocklight(lightBuff, setIndex, 0);
	            } else if (neighborLight >= lightDecrease) { //  相鄰的光度比來源高, 在重新灌水.
	                blocklightBfsQueue.offer(blockToAddr(x, z -1, y));
                }
            } else { // NORTH have no block
                // Across the north edge the neighbour is row z=15 of the north chunk; its light is
                // read, not written, and only the index is reported.
                byte neighborLight = getBlocklight(northLightBuff, blockToAddr(x, CHUNK_WIDTH -1, y));
				if (neighborLight != 0 && neighborLight < lightDecrease) {
					northBlocklightRemoveQueue.offer(blockToAddr(x, CHUNK_WIDTH -1, y)); //直接去光
	            } else if (neighborLight >= lightDecrease) { //  相鄰的光度比來源高, 在重新灌水.
	                northBlocklightQueue.offer(blockToAddr(x, CHUNK_WIDTH -1, y));
                }
            }
            //////////////////////// CHECK SOUTH ///////////////////////////
            if (z +1 < CHUNK_WIDTH) { // SOUTH has block
				byte neighborLight = getBlocklight(lightBuff, blockToAddr(x, z +1, y));
				// The neighbour at z=15 is this chunk's south edge row.
				if (z +1 == CHUNK_WIDTH -1) updateBlocklightSouth = true;
				if (neighborLight != 0 && neighborLight < lightDecrease) {
					int setIndex = blockToAddr(x, z +1, y);
					blocklightRemoveBfsQueue.offer(setIndex);
					blocklightRemoveBfsQueue.offer((int) neighborLight);
	                setBlocklight(lightBuff, setIndex, 0);
	            } else if (neighborLight >= lightDecrease) {
	                blocklightBfsQueue.offer(blockToAddr(x, z +1, y));
                }
            } else { // SOUTH have no block
                // Across the south edge the neighbour is row z=0 of the south chunk.
                byte neighborLight = getBlocklight(southLightBuff, blockToAddr(x, 0, y));
				if (neighborLight != 0 && neighborLight < lightDecrease) {
					southBlocklightRemoveQueue.offer(blockToAddr(x, 0, y)); //直接去光
	            } else if (neighborLight >= lightDecrease) { //  相鄰的光度比來源高, 在重新灌水.
	                southBlocklightQueue.offer(blockToAddr(x, 0, y));
                }
            }
            //////////////////////// CHACK EAST ////////////////////////////
            if (x +1 < CHUNK_WIDTH) { // EAST has block
				byte neighborLight = getBlocklight(lightBuff, blockToAddr(x +1, z, y));
				// The neighbour at x=15 is this chunk's east edge row.
				if (x +1 == CHUNK_WIDTH -1) updateBlocklightEast = true;
				if (neighborLight != 0 && neighborLight < lightDecrease) {
					int setIndex = blockToAddr(x +1, z, y);
					blocklightRemoveBfsQueue.offer(setIndex); //去除
					blocklightRemoveBfsQueue.offer((int) neighborLight);
	                setBlocklight(lightBuff, setIndex, 0);
	            } else if (neighborLight >= lightDecrease) { //  相鄰的光度比來源高, 在重新灌水.
	                blocklightBfsQueue.offer(blockToAddr(x +1, z, y));
                }
            } else { // EAST have no block
                // Across the east edge the neighbour is row x=0 of the east chunk.
                byte neighborLight = getBlocklight(eastLightBuff, blockToAddr(0, z, y));
				if (neighborLight != 0 && neighborLight < lightDecrease) {
					eastBlocklightRemoveQueue.offer(blockToAddr(0, z, y)); //直接去光
	            } else if (neighborLight >= lightDecrease) { //  相鄰的光度比來源高, 在重新灌水.
	                eastBlocklightQueue.offer(blockToAddr(0, z, y));
                }
            }
            //////////////////////// CHACK WEST //////////////////////////////
            if (x -1 >= 0) { // WEST has block
				byte neighborLight = getBlocklight(lightBuff, blockToAddr(x -1, z, y));
				// The neighbour at x=0 is this chunk's west edge row.
				if (x -1 == 0) updateBlocklightWest = true;
				if (neighborLight != 0 && neighborLight < lightDecrease) {
					int setIndex = blockToAddr(x -1, z, y);
					blocklightRemoveBfsQueue.offer(setIndex); //去除
					blocklightRemoveBfsQueue.offer((int) neighborLight);
	                setBlocklight(lightBuff, setIndex, 0);
	            } else if (neighborLight >= lightDecrease) { //  相鄰的光度比來源高, 在重新灌水.
	                blocklightBfsQueue.offer(blockToAddr(x -1, z, y));
                }
            } else { // WEST have no block
                // Across the west edge the neighbour is row x=15 of the west chunk.
                byte neighborLight = getBlocklight(westLightBuff, blockToAddr(CHUNK_WIDTH -1, z, y));
				if (neighborLight != 0 && neighborLight < lightDecrease) {
					westBlocklightRemoveQueue.offer(blockToAddr(CHUNK_WIDTH -1, z, y)); //直接去光
	            } else if (neighborLight >= lightDecrease) { //  相鄰的光度比來源高, 在重新灌水.
	                westBlocklightQueue.offer(blockToAddr(CHUNK_WIDTH -1, z, y));
                }
            }
        }
    }

    /**
     * Flood fill: a transparent neighbour (opacity entry 0) is raised to one less than the source
     * when that is brighter than its own light, then queued to spread on. The test neighbour + 2
     * <= level means neighbour < level - 1; example: level 10 raises a neighbour at 8 to 9 but
     * leaves one at 9. Each raise is strict and levels stop at 15, so the loop ends; a source at 1
     * or 0 spreads nothing.
     */
    private void propagateBlocklight() {        
        while (!blocklightBfsQueue.isEmpty()) {
            int index = blocklightBfsQueue.poll();
           
            int x = index / CHUNK_WIDTH / CHUNK_HEIGHT;
            int z = index / CHUNK_HEIGHT - x * CHUNK_WIDTH;
            int y = index - (x * CHUNK_WIDTH + z) * CHUNK_HEIGHT;
            // Read when popped, not when queued, so a cell raised again after queuing spreads its
            // newest level.
            int lightLevel = getBlocklight(lightBuff, index);
         
//////////////////////////////////////////////////////////////// CHACK TOP ////////////////////////////////////////////////////////////////
            if (y +1 < CHUNK_HEIGHT) { // TOP  has block
                byte blockType = blockBuff.get(blockToAddr(x, z, y +1));
                int neighborLight = getBlocklight(lightBuff, blockToAddr(x, z, y +1));
               
                // blockType is a signed byte; & 0xFF turns ids 128..255 into table indices
                // 128..255 instead of negative ones.
                if (blockOpaque.get(blockType & 0xFF) == 0) {
                    if (neighborLight +2 <= lightLevel) { // 至少降一光度
                        setBlocklight(lightBuff, blockToAddr(x, z, y +1), lightLevel -1);
                        blocklightBfsQueue.offer(blockToAddr(x, z, y +1));
                    }
                }
            }
////////////////////////////////////////////////////////////// CHACK BOTTOM ///////////////////////////////////////////////////////////////
            if (y -1 >= 0) { // Bottom  has block
                byte blockType = blockBuff.get(blockToAddr(x, z, y -1));
                int neighborLight = getBlocklight(lightBuff, blockToAddr(x, z, y -1));
                
                if (blockOpaque.get(blockType & 0xFF) == 0) {
                    if (neighborLight +2 <= lightLevel) {
                        setBlocklight(lightBuff, blockToAddr(x, z, y -1), lightLevel -1);
                        blocklightBfsQueue.offer(blockToAddr(x, z, y -1));
                    }
                }
            }
			
//////////////////////////////////////////////////////////////// CHACK NORTH ///////////////////////////////////////////////////////////////
            int neighborLight;
            byte blockType;
            if (z -1 >= 0) { // NORTH has block
                blockType = blockBuff.get(blockToAddr(x, z -1, y));
                neighborLight = getBlocklight(lightBuff, blockToAddr(x, z -1, y));	
            } else { // NORTH have no block
				blockType = northBlockBuff.get(blockToAddr(x, CHUNK_WIDTH -1, y));	
				neighborLight = getBlocklight(northLightBuff, blockToAddr(x, CHUNK_WIDTH -1, y));
            }
			// The north flag is set when a cell at z=0 is raised, or when the source sits at z=0
			// and the north neighbour is opaque.
			if (blockOpaque.get(blockType & 0xFF) == 0) {
                if (neighborLight +2 <= lightLevel) {
					if (z -1 >= 0) {
						setBlocklight(lightBuff, blockToAddr(x, z -1, y), lightLevel -1);
						blocklightBfsQueue.offer(blockToAddr(x, z -1, y));
						if (z -1 == 0) updateBlocklightNorth = true;
					} else {
						// Across the edge the neighbour chunk's light is written directly and its
						// index reported, but the search goes no further there.
						northBlocklightQueue.offer(blockToAddr(x, CHUNK_WIDTH -1, y));
						setBlocklight(northLightBuff, blockToAddr(x, CHUNK_WIDTH -1, y), lightLevel -1);
					}
                }
            } else if (z == 0) updateBlocklightNorth = true;
//////////////////////////////////////////////////////////////// CHACK SOUTH ///////////////////////////////////////////////////////////////
			if (z +1 < CHUNK_WIDTH) { // SOUTH has block
                blockType = blockBuff.get(blockToAddr(x, z +1, y));
                neighborLight = getBlocklight(lightBuff, blockToAddr(x, z +1, y));	
            } else { // SOUTH have no block
				blockType = southBlockBuff.get(blockToAddr(x, 0, y));	
				neighborLight = getBlocklight(southLightBuff, blockToAddr(x, 0, y));
            }
			
			// The south flag follows the same rule at z=15.
			if (blockOpaque.get(blockType & 0xFF) == 0) {
                if (neighborLight +2 <= lightLevel) {
					if (z +1 < CHUNK_WIDTH) {
						setBlocklight(lightBuff, blockToAddr(x, z +1, y), lightLevel -1);
						blocklightBfsQueue.offer(blockToAddr(x, z +1, y));
						if (z +1 == CHUNK_WIDTH -1) updateBlocklightSouth = true;
					} else {
						southBlocklightQueue.offer(blockToAddr(x, 0, y));
						setBlocklight(southLightBuff, blockToAddr(x, 0, y), lightLevel -1);
					}
                }
            } else if (z == CHUNK_WIDTH -1) updateBlocklightSouth = true;
///////////////////////////////////////////////////////////////// CHACK WEST ///////////////////////////////////////////////////////////////
            if (x -1 >= 0) { // WEST has block
                blockType = blockBuff.get(blockToAddr(x -1, z, y));
                neighborLight = getBlocklight(lightBuff, blockToAddr(x -1, z, y));	
            } else { // WEST have no block
				blockType = westBlockBuff.get(blockToAddr(CHUNK_WIDTH -1, z, y));	
				neighborLight = getBlocklight(westLightBuff, blockToAddr(CHUNK_WIDTH -1, z, y));
            }
			
			// The west flag follows the same rule at x=0.
			if (blockOpaque.get(blockType & 0xFF) == 0) {
                if (neighborLight +2 <= lightLevel) {
					if (x -1 >= 0) {
						setBlocklight(lightBuff, blockToAddr(x -1, z, y), lightLevel -1);
						blocklightBfsQueue.offer(blockToAddr(x -1, z, y));
						if (x -1 == 0) updateBlocklightWest = true;
					} else {
						westBlocklightQueue.offer(blockToAddr(CHUNK_WIDTH -1, z, y));
						setBlocklight(westLightBuff, blockToAddr(CHUNK_WIDTH -1, z, y), lightLevel -1);
					}
                }
            } else if (x == 0) updateBlocklightWest = true;
///////////////////////////////////////////////////////////////// CHACK EAST ///////////////////////////////////////////////////////////////
            if (x +1 < CHUNK_WIDTH) { // EAST has block
                blockType = blockBuff.get(blockToAddr(x +1, z, y));
                neighborLight = getBlocklight(lightBuff, blockToAddr(x +1, z, y));	
            } else { // EAST have Not block
				blockType = eastBlockBuff.get(blockToAddr(0, z, y));	
				neighborLight = getBlocklight(eastLightBuff, blockToAddr(0, z, y));
            }
			
			// The east flag follows the same rule at x=15.
			if (blockOpaque.get(blockType & 0xFF) == 0) {
                if (neighborLight +2 <= lightLevel) {
					if (x +1 < CHUNK_WIDTH) {
						setBlocklight(lightBuff, blockToAddr(x +1, z, y), lightLevel -1);
						blocklightBfsQueue.offer(blockToAddr(x +1, z, y));
						if (x +1 == CHUNK_WIDTH -1) updateBlocklightEast = true;
					} else {
						eastBlocklightQueue.offer(blockToAddr(0, z, y));
						setBlocklight(eastLightBuff, blockToAddr(0, z, y), lightLevel -1);
					}
                }
            } else if (x == CHUNK_WIDTH -1) updateBlocklightEast = true;
        }
    }

    /**
     * The order is required: convertQueue pairs and clears the seeds for the removal pass, and
     * removal must finish before relight so cells found brighter than the dark area refill it
     * instead of being cleared afterwards.
     */
    @Override
    public void run() {
        convertQueue();
        propagateBlocklightRemoval();
        propagateBlocklight();

        // Every value goes into the runner map as a double.
        int map = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddDouble(map, "chunk_id", chunk_id);
        RunnerJNILib.DsMapAddDouble(map, "TASK_CODE", TASK_CODE);

        if (updateBlocklightNorth) RunnerJNILib.DsMapAddDouble(map, "updateBlocklightNorth", 1);
		else RunnerJNILib.DsMapAddDouble(map, "updateBlocklightNorth", 0);
		if (updateBlocklightSouth) RunnerJNILib.DsMapAddDouble(map, "updateBlocklightSouth", 1);
		else RunnerJNILib.DsMapAddDouble(map, "updateBlocklightSouth", 0);
		if (updateBlocklightEast) RunnerJNILib.DsMapAddDouble(map, "updateBlocklightEast", 1);
		else RunnerJNILib.DsMapAddDouble(map, "updateBlocklightEast", 0);
		if (updateBlocklightWest) RunnerJNILib.DsMapAddDouble(map, "updateBlocklightWest", 1);
		else RunnerJNILib.DsMapAddDouble(map, "updateBlocklightWest", 0);
			
		// Sizes are written before the loops below empty the queues; each queue's entries follow
		// under numbered keys 0..size-1, such as northQueue0 and northQueue1.
		RunnerJNILib.DsMapAddDouble(map, "northBlocklightQueueSize", northBlocklightQueue.size());
		RunnerJNILib.DsMapAddDouble(map, "southBlocklightQueueSize", southBlocklightQueue.size());
		RunnerJNILib.DsMapAddDouble(map, "eastBlocklightQueueSize", eastBlocklightQueue.size());
		RunnerJNILib.DsMapAddDouble(map, "westBlocklightQueueSize", westBlocklightQueue.size());
		
		RunnerJNILib.DsMapAddDouble(map, "northBlocklightRemoveQueueSize", northBlocklightRemoveQueue.size());
		RunnerJNILib.DsMapAddDouble(map, "southBlocklightRemoveQueueSize", southBlocklightRemoveQueue.size());
		RunnerJNILib.DsMapAddDouble(map, "eastBlocklightRemoveQueueSize", eastBlocklightRemoveQueue.size());
		RunnerJNILib.DsMapAddDouble(map, "westBlocklightRemoveQueueSize", westBlocklightRemoveQueue.size());
		// This local count shadows the field of the same name and restarts at 0 for each queue.
		int count;
		count = 0; while(!northBlocklightRemoveQueue.isEmpty()) { double value = northBlocklightRemoveQueue.poll(); RunnerJNILib.DsMapAddDouble(map, "northRemoveQueue" + count, value); count++;}
		
		count = 0; while(!southBlocklightRemoveQueue.isEmpty()) { double value = southBlocklightRemoveQueue.poll(); RunnerJNILib.DsMapAddDouble(map, "southRemoveQueue" + count, value); count++;}
		
		count = 0; while(!eastBlocklightRemoveQueue.isEmpty()) { double value = eastBlocklightRemoveQueue.poll(); RunnerJNILib.DsMapAddDouble(map, "eastRemoveQueue" + count, value); count++;}
		
		count = 0; while(!westBlocklightRemoveQueue.isEmpty()) { double value = westBlocklightRemoveQueue.poll(); RunnerJNILib.DsMapAddDouble(map, "westRemoveQueue" + count, value); count++;}
		
		count = 0; while(!northBlocklightQueue.isEmpty()) { double value = northBlocklightQueue.poll(); RunnerJNILib.DsMapAddDouble(map, "northQueue" + count, value); count++;}
		
		count = 0; while(!southBlocklightQueue.isEmpty()) { double value = southBlocklightQueue.poll(); RunnerJNILib.DsMapAddDouble(map, "southQueue" + count, value); count++;}
		
		count = 0; while(!eastBlocklightQueue.isEmpty()) { double value = eastBlocklightQueue.poll(); RunnerJNILib.DsMapAddDouble(map, "eastQueue" + count, value); count++;}
		
		count = 0; while(!westBlocklightQueue.isEmpty()) { double value = westBlocklightQueue.poll(); RunnerJNILib.DsMapAddDouble(map, "westQueue" + count, value); count++;}


        // Hands the finished map to the runner as an asynchronous event of type
        // EVENT_OTHER_SOCIAL.
        RunnerJNILib.CreateAsynEventWithDSMap(map, EVENT_OTHER_SOCIAL);
    }

    /**
     * Out-of-range coordinates are pulled to the nearest edge instead of rejected; example: (2, 3,
     * 20) gives (2*16+3)*128+20 = 4500, and (-1, 3, 20) is treated as (0, 3, 20) = 404.
     */
    private int blockToAddr(int x, int z ,int y) {
        // Address system: [addr] = (x * CHUNK_WIDTH + z) * CHUNK_HEIGHT + y, coordinates clamped into the chunk
        if (x < 0) x = 0;
        if (z < 0) z = 0;
        if (y < 0) y = 0;
        if (x >= CHUNK_WIDTH) x = CHUNK_WIDTH -1;
        if (z >= CHUNK_LENGTH) z = CHUNK_LENGTH -1;
        if (y >= CHUNK_HEIGHT) y = CHUNK_HEIGHT -1;

        return ((x * CHUNK_WIDTH + z) * CHUNK_HEIGHT + y);
    }
}
