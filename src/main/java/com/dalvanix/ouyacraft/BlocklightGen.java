/*
 * Spreads block light through one 16×16×128 chunk by breadth-first search and reports the result
 * to the game runner as an asynchronous event. Callers hand over the chunk's light and block byte
 * buffers, an opacity table, the four neighbouring chunks' buffers, a chunk id and seed cell
 * indices, then call run. Propagation lowers light by one per step into non-opaque cells. Across
 * an x or z face it writes straight into the neighbour's light buffer and records the cell in a
 * per-direction queue instead of continuing there. run then packs the chunk id, the edge flags and
 * those queued indices into a runner map.
 */
package com.dalvanix.ouyacraft;

import com.yoyogames.runner.RunnerJNILib;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class BlocklightGen implements Runnable {

	/**
	 * Event type passed to CreateAsynEventWithDSMap when run finishes; TASK_CODE is written into
	 * the same map.
	 */
	int EVENT_OTHER_SOCIAL = 70;
	int TASK_CODE = 2;

	/**
	 * Copied into the result map as chunk_id; set through BlocklightGenSetChunkId before run.
	 */
	int chunk_id = 0;

	/**
	 * Centre chunk's block ids and light bytes, both indexed by blockToAddr; blocklight lives in
	 * the low nibble of each light byte, and the high nibble is never altered here.
	 */
	ByteBuffer blockBuff = null;
	ByteBuffer lightBuff = null;
	/**
	 * Indexed by unsigned block id (0 to 255); a zero byte means light passes through that block.
	 */
	ByteBuffer blockOpaque = null;

	/**
	 * Read only when a cell sits on the matching face; these share the centre chunk's layout, so
	 * the facing cell is found by moving the boundary coordinate to the far side.
	 */
	ByteBuffer northBlockBuff = null;
	ByteBuffer southBlockBuff = null;
	ByteBuffer eastBlockBuff = null;
	ByteBuffer westBlockBuff = null;

	ByteBuffer northLightBuff = null;
	ByteBuffer southLightBuff = null;
	ByteBuffer eastLightBuff = null;
	ByteBuffer westLightBuff = null;

	/**
	 * North and south step z by -1 and +1; west and east step x by -1 and +1.
	 */
	final int NORTH = 1;
	final int SOUTH = 2;
	final int EAST = 3;
	final int WEST = 4;

	/**
	 * Cells whose blocklight was raised and whose neighbours still need checking; seeded by
	 * BlocklightGenAddQueue and drained by propagation.
	 */
	Queue<Integer> blocklightBfsQueue = new LinkedList<Integer>();

	/**
	 * Indices, in the neighbour chunk's own layout, of cells lit across each face; emptied by run
	 * as they are copied into the map.
	 */
	Queue<Integer> northBlocklightQueue = new LinkedList<Integer>();
	Queue<Integer> southBlocklightQueue = new LinkedList<Integer>();
	Queue<Integer> eastBlocklightQueue = new LinkedList<Integer>();
	Queue<Integer> westBlocklightQueue = new LinkedList<Integer>();

	/**
	 * Set only to true during propagation, when light reaches a face cell on that side or when a
	 * face cell borders an opaque block in the next chunk.
	 */
	boolean updateBlocklightNorth = false;
	boolean updateBlocklightSouth = false;
	boolean updateBlocklightEast = false;
	boolean updateBlocklightWest = false;

    final int CHUNK_WIDTH = 16;
    final int CHUNK_LENGTH = 16;
    final int CHUNK_HEIGHT = 128;

	/**
	 * 16*16*128 = 32768 cells, one byte per cell.
	 */
	final int BUFF_SIZE = CHUNK_WIDTH*CHUNK_LENGTH*CHUNK_HEIGHT;


    /**
     * Keeps the given buffers themselves, so propagation writes into the caller's light buffer.
     */
    BlocklightGen(ByteBuffer lightBuff, ByteBuffer blockBuff)
    {
    	this.lightBuff = lightBuff;
    	this.blockBuff = blockBuff;
    }



	// Method that cares for the blocklight info (low nibble of the light byte).
	private byte getBlocklight(ByteBuffer buff, int index)
	{
		// Masking gives 0 to 15 whatever the high nibble holds.
		return (byte)((buff.get(index) & 0x0f));
	}

	private void setBlocklight(ByteBuffer buff, int index, int level)
	{
		// Clears the low nibble and ORs level in, so level must be 0 to 15: old 0xA3 with level 7
		// becomes 0xA7. Propagation passes bLight-1, which is 1 to 14 since bLight is at least
		// nbLight+2.
		buff.put(index, (byte)((level | (0xf0 & buff.get(index)))));
	}

	// Chunk id
	public void BlocklightGenSetChunkId(int chunk_id) {
		this.chunk_id = chunk_id;
	}

	// Methods for adding content to Queues;
	public void BlocklightGenAddQueue(Integer index)
	{
		blocklightBfsQueue.offer(index);
	}

	public void BlocklightGenSetOpaque(ByteBuffer buff)
	{
		blockOpaque = buff;
	}

	/**
	 * The cast truncates the number; values other than 1 to 4 are ignored. The buffer for each
	 * face that propagation may reach must be set before run.
	 */
	public void BlocklightGenSetBlockBuff(double direction, ByteBuffer buff)
	{
		int dir = (int) direction;

		switch (dir) {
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

		default:
			break;
		}
	}

	/**
	 * Same direction rules as BlocklightGenSetBlockBuff; the light buffer given here is written to
	 * when light crosses that face.
	 */
	public void BlocklightGenSetLightBuff(double direction, ByteBuffer buff)
	{
		int dir = (int) direction;

		switch (dir) {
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

		default:
			break;
		}
	}




	// Propagates the blocklight update
	public void BlocklightGenPropagateBlocklight()
	{
		// Each local enqueue strictly raises a cell's light and light never exceeds 15, so the
		// loop ends.
		while( ! blocklightBfsQueue.isEmpty()) {
			int index = blocklightBfsQueue.poll();
			// This undoes blockToAddr. Example: 2307 gives x = 2307/2048 = 1, z = 2307/128 - 1*16
			// = 2, y = 2307 - 2*128 - 1*2048 = 3.
			int x = index/CHUNK_WIDTH/CHUNK_HEIGHT;
			int z = index/CHUNK_HEIGHT - x*CHUNK_WIDTH;
			int y = index - z*CHUNK_HEIGHT - x*CHUNK_WIDTH*CHUNK_HEIGHT;
			// Source level for every neighbour check in this iteration.
			int bLight = getBlocklight(lightBuff, index);


			{
				int nb = y + 1;
				// Vertical neighbours never leave the chunk; y outside 0 to 127 is skipped.
				if(nb < CHUNK_HEIGHT){
		            int nbBlock = blockBuff.get(blockToAddr(x,z,nb));
		            int nbLight = getBlocklight(lightBuff, blockToAddr(x,z,nb));
					// Brightens only when the neighbour is at least two below: with bLight 10, a
					// neighbour at 8 becomes 9, one at 9 is left. The & 0xFF turns the signed
					// block byte into a table index.
					if (blockOpaque.get(nbBlock & 0xFF) == 0 && nbLight + 2 <= bLight) {
						setBlocklight(lightBuff, blockToAddr(x,z,nb), bLight-1);
						blocklightBfsQueue.offer(blockToAddr(x,z,nb));
					}
				}
			}

			{
				int nb = y - 1;
				if(nb >= 0){
		            int nbBlock = blockBuff.get(blockToAddr(x,z,nb));
		            int nbLight = getBlocklight(lightBuff, blockToAddr(x,z,nb));
					if (blockOpaque.get(nbBlock & 0xFF) == 0 && nbLight + 2 <= bLight) {
						setBlocklight(lightBuff, blockToAddr(x,z,nb), bLight-1);
						blocklightBfsQueue.offer(blockToAddr(x,z,nb));
					}
				}
			}

			{
				int nb = z - 1;
				byte block;
				int bLightNb;

				// At z = 0 the neighbour is the north chunk's z = 15 cell in the same column and
				// height.
				if(nb >= 0){
		            block = blockBuff.get(blockToAddr(x,nb,y));
		            bLightNb = getBlocklight(lightBuff, blockToAddr(x,nb,y));
				}
				else {
		            block = northBlockBuff.get(blockToAddr(x,CHUNK_LENGTH-1,y));
		            bLightNb = getBlocklight(northLightBuff, blockToAddr(x,CHUNK_LENGTH-1,y));
				}

				if (blockOpaque.get(block & 0xFF) == 0) {
					if (bLightNb + 2 <= bLight) {
						if(nb >=0) {
							setBlocklight(lightBuff, blockToAddr(x,nb,y), bLight-1);
							blocklightBfsQueue.offer(blockToAddr(x,nb,y));
							// A newly lit cell on the z = 0 face marks the north side for update.
							if(nb == 0)
								updateBlocklightNorth = true;
						}
						else{
							// Lit and recorded but not queued locally, so propagation stops at the
							// face.
							northBlocklightQueue.offer(blockToAddr(x,CHUNK_LENGTH-1,y));
							setBlocklight(northLightBuff, blockToAddr(x,CHUNK_LENGTH-1,y), bLight-1);
						}
					}
				}
				else if(z == 0)
					updateBlocklightNorth = true;
			}

			{
				int nb = z+1;
				byte nbBlock;
				int nbLight;

				// At z = 15 the neighbour is the south chunk's z = 0 cell.
				if(nb < CHUNK_LENGTH){
					nbBlock =  blockBuff.get(blockToAddr(x,nb,y));
		            nbLight = getBlocklight(lightBuff, blockToAddr(x,nb,y));
				}
				else{
					nbBlock = southBlockBuff.get(blockToAddr(x,0,y));
		            nbLight = getBlocklight(southLightBuff, blockToAddr(x,0,y));
				}

				if (blockOpaque.get(nbBlock & 0xFF) == 0) {
					if (nbLight + 2 <= bLight) {
						if(nb < CHUNK_LENGTH) {
							setBlocklight(lightBuff, blockToAddr(x,nb,y), bLight-1);
							blocklightBfsQueue.offer(blockToAddr(x,nb,y));
							if(nb == (CHUNK_LENGTH-1))
								updateBlocklightSouth = true;
						}
						else{
							southBlocklightQueue.offer(blockToAddr(x,0,y));
							setBlocklight(southLightBuff, blockToAddr(x,0,y), bLight-1);
						}
					}
				}
				else if(z == (CHUNK_LENGTH-1))
					updateBlocklightSouth = true;
			}

         //x +/- 1
			{
				int nb = x - 1;
				byte nbBlock;
				int bLightNb;

				// At x = 0 the neighbour is the west chunk's x = 15 cell.
				if(nb >= 0){
					nbBlock =  blockBuff.get(blockToAddr(nb,z,y));
		            bLightNb = getBlocklight(lightBuff, blockToAddr(nb,z,y));
				}
				else{
					nbBlock =  westBlockBuff.get(blockToAddr(CHUNK_WIDTH-1,z,y));
		            bLightNb = getBlocklight(westLightBuff, blockToAddr(CHUNK_WIDTH-1,z,y));
				}

				if (blockOpaque.get(nbBlock & 0xFF) == 0) {
					if (bLightNb + 2 <= bLight) {
						if(nb >= 0) {
							setBlocklight(lightBuff, blockToAddr(nb,z,y), bLight-1);
							blocklightBfsQueue.offer(blockToAddr(nb,z,y));
							if(nb == 0)
								updateBlocklightWest = true;
						}
						else{
							westBlocklightQueue.offer(blockToAddr((CHUNK_WIDTH-1),z,y));
							setBlocklight(westLightBuff, blockToAddr((CHUNK_WIDTH-1),z,y), bLight-1);
						}
					}
				}
				else if(x == 0)
					updateBlocklightWest = true;
			}

			{
				int nb = x+1;
				byte nbBlock;
				int nbLight;

				// At x = 15 the neighbour is the east chunk's x = 0 cell.
				if(nb < CHUNK_WIDTH){
					nbBlock =  blockBuff.get(blockToAddr(nb,z,y));
		            nbLight = getBlocklight(lightBuff, blockToAddr(nb,z,y));
				}
				else{
					nbBlock =  eastBlockBuff.get(blockToAddr(0,z,y));
		            nbLight = getBlocklight(eastLightBuff, blockToAddr(0,z,y));
				}

				if (blockOpaque.get(nbBlock & 0xFF) == 0) {
					if (nbLight + 2 <= bLight) {
						if(nb < CHUNK_WIDTH) {
							setBlocklight(lightBuff, blockToAddr(nb,z,y), bLight-1);
							blocklightBfsQueue.offer(blockToAddr(nb,z,y));
							if(nb == (CHUNK_WIDTH-1))
								updateBlocklightEast = true;
						}
						else{
							eastBlocklightQueue.offer(blockToAddr(0,z,y));
							setBlocklight(eastLightBuff, blockToAddr(0,z,y), bLight-1);
						}
					}
				}
				else if(x == (CHUNK_WIDTH-1))
					updateBlocklightEast = true;
			}
		}
	}

	public void run() {

		this.BlocklightGenPropagateBlocklight();


		// Built only after propagation, so the flags and face queues are final.
		int map = RunnerJNILib.jCreateDsMap(null, null, null);
		RunnerJNILib.DsMapAddDouble(map, "chunk_id", chunk_id);
		RunnerJNILib.DsMapAddDouble(map, "TASK_CODE", TASK_CODE);

		// Flags go to the map as 1.0 or 0.
		if(updateBlocklightNorth)
			RunnerJNILib.DsMapAddDouble(map, "updateBlocklightNorth", 1.0);
		else
			RunnerJNILib.DsMapAddDouble(map, "updateBlocklightNorth", 0);

		if(updateBlocklightSouth)
			RunnerJNILib.DsMapAddDouble(map, "updateBlocklightSouth", 1.0);
		else
			RunnerJNILib.DsMapAddDouble(map, "updateBlocklightSouth", 0);

		if(updateBlocklightEast)
			RunnerJNILib.DsMapAddDouble(map, "updateBlocklightEast", 1.0);
		else
			RunnerJNILib.DsMapAddDouble(map, "updateBlocklightEast", 0);

		if(updateBlocklightWest)
			RunnerJNILib.DsMapAddDouble(map, "updateBlocklightWest", 1.0);
		else
			RunnerJNILib.DsMapAddDouble(map, "updateBlocklightWest", 0);


		// Sizes are written before the queues are drained below, telling the reader how many
		// numbered keys follow per side.
		RunnerJNILib.DsMapAddDouble(map, "northBlocklightQueueSize", northBlocklightQueue.size());
		RunnerJNILib.DsMapAddDouble(map, "southBlocklightQueueSize", southBlocklightQueue.size());
		RunnerJNILib.DsMapAddDouble(map, "eastBlocklightQueueSize", eastBlocklightQueue.size());
		RunnerJNILib.DsMapAddDouble(map, "westBlocklightQueueSize", westBlocklightQueue.size());


		// Each index becomes its own key, so a second north entry is stored as northQueue1.
		int n_counter = 0;
		while(! northBlocklightQueue.isEmpty()){
			double index = northBlocklightQueue.poll().doubleValue();
			RunnerJNILib.DsMapAddDouble(map, "northQueue" + n_counter, index);
			n_counter++;
		}

		n_counter = 0;
		while(! southBlocklightQueue.isEmpty()){
			double index = southBlocklightQueue.poll().doubleValue();
			RunnerJNILib.DsMapAddDouble(map, "southQueue" + n_counter, index);
			n_counter++;
		}

		n_counter = 0;
		while(! eastBlocklightQueue.isEmpty()){
			double index = eastBlocklightQueue.poll().doubleValue();
			RunnerJNILib.DsMapAddDouble(map, "eastQueue" + n_counter, index);
			n_counter++;
		}

		n_counter = 0;
		while(! westBlocklightQueue.isEmpty()){
			double index = westBlocklightQueue.poll().doubleValue();
			RunnerJNILib.DsMapAddDouble(map, "westQueue" + n_counter, index);
			n_counter++;
		}




		// get ready to return.
		RunnerJNILib.CreateAsynEventWithDSMap(map, EVENT_OTHER_SOCIAL);
	}





	// Usefull functions
	private int blockToAddr(int x, int z, int y) {
		// Clamping moves out-of-range coordinates onto the nearest face; propagation range-checks
		// first, so its calls pass through unchanged.
		if(x < 0) x = 0;
		if(z < 0) z = 0;
		if(y < 0) y = 0;

		if(x >= CHUNK_WIDTH) x = CHUNK_WIDTH-1;
		if(z >= CHUNK_LENGTH) z = CHUNK_LENGTH-1;
		if(y >= CHUNK_HEIGHT) y = CHUNK_HEIGHT-1;

		// x-major, then z, then y: x=0, z=1, y=5 gives 5 + (1 + 0)*128 = 133.
		return (y + (z + x*CHUNK_LENGTH)*CHUNK_HEIGHT);
	}
}
