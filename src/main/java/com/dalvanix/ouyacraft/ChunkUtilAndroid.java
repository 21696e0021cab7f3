/*
 * Holds per-chunk state and dispatches chunk work for the game runner. Setters record the current
 * chunk id, position, opacity buffer and the four neighbouring chunks' block, light, heightmap and
 * side buffers in fields. The two generate methods fill heightmap and terrain buffers on the
 * calling thread. Lighting, side, save and load methods build a task from the current field values
 * plus any queued integers and hand it to a fixed thread pool, returning before the task runs.
 * Init must run first, and chunk id and neighbour buffers must be set before a task method is
 * called, because the task is given whatever the fields hold at that moment.
 */
package com.dalvanix.ouyacraft;

import android.content.Context;

import com.yoyogames.runner.RunnerJNILib;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChunkUtilAndroid {

	/**
	 * Direction codes. Each Set*Buff method truncates its double argument and matches it against
	 * these codes; any other value leaves all four fields unchanged.
	 */
	final int NORTH = 1;
	final int SOUTH = 2;
	final int EAST = 3;
	final int WEST = 4;
	
	final int CHUNK_WIDTH = 16;
	final int CHUNK_LENGTH = 16;
	final int CHUNK_HEIGHT = 128;
	final int BLOCK_SIZE = 16;
	/**
	 * 16*16*128 = 32768, one byte per block; blockToAddr maps (15,15,127) to 32767, the last slot.
	 */
	final int BUFF_SIZE = CHUNK_WIDTH*CHUNK_LENGTH*CHUNK_HEIGHT;
	/**
	 * Thread count for the pool. Up to 16 tasks run at once, and further submissions wait in the
	 * executor's queue.
	 */
	static final int MAX_T = 16;
	
	Simplex simplexTerrain;
	Frustum frustum;
	ExecutorService pool;
	
	/*
	 * Shared buffer
	 */
	ByteBuffer blockOpaque = null;
	
	/*
	 * Adjacent Block Buffers
	 */
	ByteBuffer northBlockBuff = null;
	ByteBuffer southBlockBuff = null;
	ByteBuffer eastBlockBuff = null;
	ByteBuffer westBlockBuff = null;
	
	/*
	 * Block Lighting Buffers
	 */
	ByteBuffer northLightBuff = null;
	ByteBuffer southLightBuff = null;
	ByteBuffer eastLightBuff = null;
	ByteBuffer westLightBuff = null;
	
	/*
	 * Block Heightmap Buffers
	 */
	ByteBuffer northHeightmapBuff = null;
	ByteBuffer southHeightmapBuff = null;
	ByteBuffer eastHeightmapBuff = null;
	ByteBuffer westHeightmapBuff = null;
		
	/*
	 * Block Side Buffers
	 */
	ByteBuffer northSideBuff = null;
	ByteBuffer southSideBuff = null;
	ByteBuffer eastSideBuff = null;
	ByteBuffer westSideBuff = null;
	
	/*
	 * Queue
	 */
	Queue<Integer> skylightQueue = new LinkedList<Integer>();
	/**
	 * Integers staged by the Add* methods and drained into the next task built. Both
	 * PropagateBlocklight and RemoveBlocklight drain blocklightQueue, so whichever runs first
	 * takes all pending entries.
	 */
	Queue<Integer> blocklightQueue = new LinkedList<Integer>();
	/**
	 * Filled only by AddSkylightRemoveQueue and drained only by RemoveSkylight.
	 */
	Queue<Integer> skylightRemoveQueue = new LinkedList<Integer>();
	Queue<Integer> blocklightRemoveQueue = new LinkedList<Integer>();

	/*
	 * Misc
	 */
	boolean prepSkylight = false;
	
	/**
	 * Passed to every task created afterwards; changing it does not affect tasks already
	 * submitted.
	 */
	int chunk_id = 0;
	int chunk_pos_x =0;
	int chunk_pos_y =0;
	
	
	/**
	 * Must be called before any other method that uses pool, simplexTerrain or frustum, since they
	 * stay null until then.
	 */
	public void ChunkUtilAndroidInit() {
		pool = Executors.newFixedThreadPool(MAX_T);
		simplexTerrain = new Simplex(10110101);
		frustum = new Frustum();
	}
	

	/**
	 * The cast truncates toward zero, so 3.9 becomes 3 and -1.5 becomes -1.
	 */
	public void ChunkUtilAndroidSetChunkId(double id) {
		chunk_id = (int)id;
	}


	public void ChunkUtilAndroidSetChunkPos(double x, double y) {
		chunk_pos_x = (int)x;
		chunk_pos_y = (int)y;
	}
	
	public void ChunkUtilAndroidSetOpaque(ByteBuffer buff) {
		blockOpaque = buff;
	}
	
	/**
	 * Stores the reference, not a copy, so later writes to buff by the caller are seen by tasks
	 * that read this field.
	 */
	public void ChunkUtilAndroidSetBlockBuff(double dir, ByteBuffer buff) {
		
		int d = (int)dir;
	
		switch (d) {
		case NORTH: northBlockBuff = buff;
			break;
		case SOUTH: southBlockBuff = buff;
				break;
		case EAST: eastBlockBuff = buff;
				break;
		case WEST: westBlockBuff = buff;
				break;
		}
	}
	
	/**
	 * Nulls all four neighbours so that tasks built afterwards receive null for every direction.
	 */
	public void ChunkUtilAndroidResetAdjacentBlockBuff() {	
		northBlockBuff = null;
		southBlockBuff = null;
		eastBlockBuff = null;
		westBlockBuff = null;
	}
	
	public void ChunkUtilAndroidSetLightBuff(double dir, ByteBuffer buff) {

		int d = (int)dir;
	
		switch (d) {
		case NORTH: northLightBuff = buff;
			break;
		case SOUTH: southLightBuff = buff;
				break;
		case EAST: eastLightBuff = buff;
				break;
		case WEST: westLightBuff = buff;
				break;
		}
	}
	
	public void ChunkUtilAndroidResetAdjacentLightBuff() {
		northLightBuff = null;
		southLightBuff = null;
		eastLightBuff = null;
		westLightBuff = null;
	}

	public void ChunkUtilAndroidSetHeightmapBuff(double dir, ByteBuffer buff) {

		int d = (int)dir;
	
		switch (d) {
		case NORTH: northHeightmapBuff = buff;
			break;
		case SOUTH: southHeightmapBuff = buff;
				break;
		case EAST: eastHeightmapBuff = buff;
				break;
		case WEST: westHeightmapBuff = buff;
				break;
		}
	}
	
	public void ChunkUtilAndroidResetAdjacentHeightmapBuff() {
		northHeightmapBuff = null;
		southHeightmapBuff = null;
		eastHeightmapBuff = null;
		westHeightmapBuff = null;
	}
	
	public void ChunkUtilAndroidSetSideBuff(double dir, ByteBuffer buff) {

		int d = (int)dir;
	
		switch (d) {
		case NORTH: northSideBuff = buff;
			break;
		case SOUTH: southSideBuff = buff;
				break;
		case EAST: eastSideBuff = buff;
				break;
		case WEST: westSideBuff = buff;
				break;
		}
	}
	
	public void ChunkUtilAndroidResetAdjacentSideBuff() {
		northSideBuff = null;
		southSideBuff = null;
		eastSideBuff = null;
		westSideBuff = null;
	}
	
	public void ChunkUtilAndroidGenerateHeightmap(ByteBuffer buffer) {
		
		// Converts chunk coordinates to world block coordinates; chunk_pos_x = 2 gives worldX =
		// 32.
		int worldX = this.chunk_pos_x*CHUNK_WIDTH;
		int worldY = this.chunk_pos_y*CHUNK_LENGTH;
		
		for(int i=0; i<CHUNK_WIDTH; i++) {
			for(int k=0; k<CHUNK_LENGTH; k++) {
				
				// Three noise samples are taken per column. This one is offset by (+100, -300) and
				// scaled by 1/24; the other two use scales of 1/4 and 1/8 and are multiplied
				// together.
				double noise0 = simplexTerrain.sn_noise2d(-.64,  .64, 4,.35,.025, (worldX+i+100)/24.0,  (worldY+k-300)/24.0);
				double noise =  simplexTerrain.sn_noise2d(-.6,  .6, 4,.3,.035, (worldX+i)/4.0,  (worldY+k)/4.0);
				noise *= simplexTerrain.sn_noise2d(-.6,  .6, 2,.35,.075, (worldX+i)/8.0, (worldY+k)/8.0);
				
				// Height = floor((n1*n2 + n0)*63 + 64). For example, a combined value of 0.5 gives
				// 31.5 + 64 = 95.5, which is stored as 95.
				noise+= noise0;
				noise *= 63;
				noise+= 64;
				// heightmap holds one byte per column
				buffer.put(i*CHUNK_LENGTH+k,(byte)Math.floor(noise));
				
			}
		}
	}
	
	
	/**
	 * Reads each column's height and writes block types from z = 0 up to the height, inclusive.
	 * For height 64, z = 64 becomes 2, z = 61..63 become 3, and z = 0..60 become 1. Slots above
	 * the height are not written, so buff keeps whatever it held there before. A negative height
	 * writes nothing for that column.
	 */
	public void ChunkUtilAndroidGenerateTerrain(ByteBuffer heightmapBuff, ByteBuffer buff) {
		
		for(int x=0; x<CHUNK_WIDTH; x++)
		{
			for(int y=0; y<CHUNK_LENGTH; y++)
			{				
				// A signed byte read caps height at 127, so z stays below CHUNK_HEIGHT and
				// blockToAddr never clamps here.
				int height = heightmapBuff.get(x*CHUNK_LENGTH+y);
				
				for(int z=0; z<=height; z++)
				{
					int type;
					
					if (z > height) 
					type = 0;
					else if (z == height) 
					type = 2;
					else if (z >= height-3) 
					type = 3;
					else // z < height
					type = 1;
					
					buff.put(blockToAddr(x,y,z), (byte) type);
				}
			}
		}
	}
	
	
	/**
	 * Side generation runs on the pool, so sideBuff may still be changing after this method
	 * returns.
	 */
	public void ChunkUtilAndroidGenerateSide(ByteBuffer sideBuff, ByteBuffer heightMapBuff, ByteBuffer blockBuff) {
		SideGen sidegen = new SideGen(heightMapBuff, sideBuff, blockBuff);
		sidegen.SideGenSetChunkId(chunk_id);		
		sidegen.SideGenSetOpaque(blockOpaque);
		
		sidegen.SideGenSetBlockBuff(NORTH, northBlockBuff);
		sidegen.SideGenSetBlockBuff(SOUTH, southBlockBuff);
		sidegen.SideGenSetBlockBuff(EAST, eastBlockBuff);
		sidegen.SideGenSetBlockBuff(WEST, westBlockBuff);
		
		sidegen.SideGenSetSideBuff(NORTH, northSideBuff);
		sidegen.SideGenSetSideBuff(SOUTH, southSideBuff);
		sidegen.SideGenSetSideBuff(EAST, eastSideBuff);
		sidegen.SideGenSetSideBuff(WEST, westSideBuff);
		
		sidegen.SideGenSetHeightmapBuff(NORTH, northHeightmapBuff);
		sidegen.SideGenSetHeightmapBuff(SOUTH, southHeightmapBuff);
		sidegen.SideGenSetHeightmapBuff(EAST, eastHeightmapBuff);
		sidegen.SideGenSetHeightmapBuff(WEST, westHeightmapBuff);
 
		pool.execute(sidegen);
	}
	

	
	/**
	 * Any blocklightQueue entries added after this call wait for the next blocklight task.
	 */
	public void ChunkUtilAndroidPropagateBlocklight(ByteBuffer blockBuff, ByteBuffer lightBuff) {
		BlocklightGen blocklighting = new BlocklightGen(lightBuff, blockBuff);
		blocklighting.BlocklightGenSetChunkId(chunk_id);
		blocklighting.BlocklightGenSetOpaque(blockOpaque);
		
		blocklighting.BlocklightGenSetBlockBuff(NORTH, northBlockBuff);
		blocklighting.BlocklightGenSetBlockBuff(SOUTH, southBlockBuff);
		blocklighting.BlocklightGenSetBlockBuff(EAST, eastBlockBuff);
		blocklighting.BlocklightGenSetBlockBuff(WEST, westBlockBuff);
		
		blocklighting.BlocklightGenSetLightBuff(NORTH, northLightBuff);
		blocklighting.BlocklightGenSetLightBuff(SOUTH, southLightBuff);
		blocklighting.BlocklightGenSetLightBuff(EAST, eastLightBuff);
		blocklighting.BlocklightGenSetLightBuff(WEST, westLightBuff);
		
		//Add Queue
		while(!blocklightQueue.isEmpty()) {
			blocklighting.BlocklightGenAddQueue(blocklightQueue.poll());
		}
		
		pool.execute(blocklighting);
	}
	
	public void ChunkUtilAndroidAddBlocklightQueue(ByteBuffer buff, double n) {
		// Changes the caller's buffer byte order for all later use, not just for this read.
		buff.order(ByteOrder.nativeOrder());
		IntBuffer ib = buff.asIntBuffer();
		// Reads n native-order ints from the IntBuffer view, which begins at buff's current
		// position. If n exceeds the view's remaining/4 capacity, get() throws
		// IndexOutOfBoundsException after the earlier entries have already been offered. An n of
		// zero or less adds nothing.
		for(int i=0; i< (int)n; i++) {
			int qVal = ib.get(i);
			blocklightQueue.offer(qVal);

		}
	}
	
	public void ChunkUtilAndroidAddSkylightQueue(ByteBuffer buff, double n) {
		buff.order(ByteOrder.nativeOrder());
		IntBuffer ib = buff.asIntBuffer();
		for(int i=0; i< (int)n; i++) {
			int qVal = ib.get(i);
			skylightQueue.offer(qVal);
		}
	}
	
	/**
	 * The flag is consumed by the next PropagateSkylight call, which passes it on and then resets
	 * it.
	 */
	public void ChunkUtilAndroidPrepSkylight() {
		prepSkylight=true;
	}
	
	public void ChunkUtilAndroidPropagateSkylight(ByteBuffer blockBuff, ByteBuffer lightBuff, ByteBuffer heightmapBuff) {
		SkylightGen skylighting = new SkylightGen(lightBuff, blockBuff, heightmapBuff);
		skylighting.SkylightGenSetChunkId(chunk_id);
		skylighting.SkylightGenSetOpaque(blockOpaque);
		
		skylighting.SkylightGenSetBlockBuff(NORTH, northBlockBuff);
		skylighting.SkylightGenSetBlockBuff(SOUTH, southBlockBuff);
		skylighting.SkylightGenSetBlockBuff(EAST, eastBlockBuff);
		skylighting.SkylightGenSetBlockBuff(WEST, westBlockBuff);
		
		skylighting.SkylightGenSetLightBuff(NORTH, northLightBuff);
		skylighting.SkylightGenSetLightBuff(SOUTH, southLightBuff);
		skylighting.SkylightGenSetLightBuff(EAST, eastLightBuff);
		skylighting.SkylightGenSetLightBuff(WEST, westLightBuff);
		
		skylighting.SkylightGenSetHeightmapBuff(NORTH, northHeightmapBuff);
		skylighting.SkylightGenSetHeightmapBuff(SOUTH, southHeightmapBuff);
		skylighting.SkylightGenSetHeightmapBuff(EAST, eastHeightmapBuff);
		skylighting.SkylightGenSetHeightmapBuff(WEST, westHeightmapBuff);
		
		skylighting.SkylightGenSetPrepSkylight(prepSkylight);
		// Resetting right away means only the first skylight task after PrepSkylight sees true.
		prepSkylight=false;
		
		// Add Queue
		while(!skylightQueue.isEmpty()) {
			skylighting.SkylightGenAddQueue(skylightQueue.poll());
		}
		
		pool.execute(skylighting);
	}
	
	/**
	 * Builds the planes, normalizes them, and then records the world dimensions, each truncated to
	 * int.
	 */
	public void ChunkUtilAndroidFrustumBuild(ByteBuffer buff, double a, double b) {
		frustum.BuildPlane(buff);
		frustum.NormalizePlane();
		frustum.SetWorldDimensions((int)a, (int)b);

	}
	
	public void ChunkUtilAndroidFrustumCheckBounds(ByteBuffer buff, double a, double b) {
		frustum.CheckBounds(buff, a, b);
	}
	
	
	/**
	 * Drains the removal queue into the task first, then the pending blocklight propagation queue.
	 */
	public void ChunkUtilAndroidRemoveBlocklight(ByteBuffer blockBuff, ByteBuffer lightBuff) {
		BlocklightRemove blocklightRemove = new BlocklightRemove(lightBuff, blockBuff);
		blocklightRemove.SetChunkId(chunk_id);
		blocklightRemove.SetOpaque(blockOpaque);
		
		blocklightRemove.SetBlockBuff(NORTH, northBlockBuff);
		blocklightRemove.SetBlockBuff(SOUTH, southBlockBuff);
		blocklightRemove.SetBlockBuff(EAST, eastBlockBuff);
		blocklightRemove.SetBlockBuff(WEST, westBlockBuff);
		
		blocklightRemove.SetLightBuff(NORTH, northLightBuff);
		blocklightRemove.SetLightBuff(SOUTH, southLightBuff);
		blocklightRemove.SetLightBuff(EAST, eastLightBuff);
		blocklightRemove.SetLightBuff(WEST, westLightBuff);
		
		while( !blocklightRemoveQueue.isEmpty() ) {
			int queVal = blocklightRemoveQueue.poll();
			blocklightRemove.AddRemoveQueue(queVal);
		}
		
		while( !blocklightQueue.isEmpty() ) {
			int queVal = blocklightQueue.poll();
			blocklightRemove.AddQueue(queVal);
		}
		
		pool.execute(blocklightRemove);
		
	}
	
	public void ChunkUtilAndroidAddBlocklightRemoveQueue(ByteBuffer buff, double n) {
		
		buff.order(ByteOrder.nativeOrder());
		IntBuffer ib = buff.asIntBuffer();
		
		for(int i=0; i< (int)n; i++) {
			int qVal = ib.get(i);
			blocklightRemoveQueue.offer(qVal);

		}
	}
	
	public void ChunkUtilAndroidAddSkylightRemoveQueue(ByteBuffer buff, double n) {
		
		buff.order(ByteOrder.nativeOrder());
		IntBuffer ib = buff.asIntBuffer();
		
		for(int i=0; i< (int)n; i++) {
			int qVal = ib.get(i);
			skylightRemoveQueue.offer(qVal);

		}
	}
	
	/**
	 * Drains skylightRemoveQueue and then skylightQueue. Any skylight entries staged for
	 * PropagateSkylight are therefore taken by this task instead.
	 */
	public void ChunkUtilAndroidRemoveSkylight(ByteBuffer blockBuff, ByteBuffer lightBuff, ByteBuffer heightMapBuff) {
		SkylightRemove skylightRemove = new SkylightRemove(lightBuff, blockBuff, heightMapBuff);
		skylightRemove.SetChunkId(chunk_id);
		skylightRemove.SetOpaque(blockOpaque);
		
		skylightRemove.SetBlockBuff(NORTH, northBlockBuff);
		skylightRemove.SetBlockBuff(SOUTH, southBlockBuff);
		skylightRemove.SetBlockBuff(EAST, eastBlockBuff);
		skylightRemove.SetBlockBuff(WEST, westBlockBuff);
		
		skylightRemove.SetLightBuff(NORTH, northLightBuff);
		skylightRemove.SetLightBuff(SOUTH, southLightBuff);
		skylightRemove.SetLightBuff(EAST, eastLightBuff);
		skylightRemove.SetLightBuff(WEST, westLightBuff);
		
		skylightRemove.SetHeightmapBuff(NORTH, northHeightmapBuff);
		skylightRemove.SetHeightmapBuff(SOUTH, southHeightmapBuff);
		skylightRemove.SetHeightmapBuff(EAST, eastHeightmapBuff);
		skylightRemove.SetHeightmapBuff(WEST, westHeightmapBuff);
		
		
		while( !skylightRemoveQueue.isEmpty() ) {
			int queVal = skylightRemoveQueue.poll();
			skylightRemove.AddRemoveQueue(queVal);
		}
		
		while( !skylightQueue.isEmpty() ) {
			int queVal = skylightQueue.poll();
			skylightRemove.AddQueue(queVal);
		}
		
		pool.execute(skylightRemove);
		
	}
	
	/**
	 * The task keeps a reference to saveBuff, so it uses whatever the buffer holds when it runs,
	 * not its contents at the time of this call.
	 */
	public void ChunkUtilAndroidSaveChunk(ByteBuffer saveBuff, double posX, double posY) {
		SaveChunk saveChunk = new SaveChunk(saveBuff, (int)posX, (int)posY);
		saveChunk.SetChunkId(chunk_id);
		pool.execute(saveChunk);
	}

	/**
	 * The path is relative to the app's external files directory. If getExternalFilesDir returns
	 * null, new File(null, path) resolves the path against the working directory. Returns 1.0 or
	 * 0.0 rather than a boolean.
	 */
	public double ChunkUtilAndroidChunkFileExists(double x, double y) {

		Context context = RunnerJNILib.GetApplicationContext();
        File extFilesDir = context.getExternalFilesDir(null);
        String path = "worlds/world_1/" + (int)x + "/"  + (int)y + ".chnk";
        File fileInfo = new File(extFilesDir, path);
        boolean exists = fileInfo.exists();
        
        if(exists) {
        	return 1.0;
        } else {
        	return 0.0;
        }
	}
	
	/**
	 * File.length() returns 0 for a missing file, so a result of 0 does not tell an absent file
	 * from an empty one.
	 */
	public double ChunkUtilAndroidChunkFileSize(double x, double y) {
		Context context = RunnerJNILib.GetApplicationContext();
        File extFilesDir = context.getExternalFilesDir(null);
        String path = "worlds/world_1/" + (int)x + "/"  + (int)y + ".chnk";
        
        File fileInfo = new File(extFilesDir, path);
        return fileInfo.length();
	}
	
	/**
	 * Like SaveChunk, this runs on the pool, so updChunkBuff is filled some time after this call
	 * returns.
	 */
	public void ChunkUtilAndroidLoadChunk(ByteBuffer updChunkBuff, double posX, double posY) {
		LoadChunk loadChunk = new LoadChunk(updChunkBuff, (int)posX, (int)posY);		
		loadChunk.SetChunkId(chunk_id);
		pool.execute(loadChunk);
	}
	
	/**
	 * Each coordinate is clamped into range, then the offset is ((x*16)+y)*128+z, with z varying
	 * fastest. For example, (1,2,3) gives (16+2)*128+3 = 2307. Because of the clamping,
	 * out-of-range coordinates map to edge blocks; (-1,0,200), for instance, maps to (0,0,127) =
	 * 127.
	 */
	private int blockToAddr(int x, int y, int z) {
		
		/*	Usage:
		 *	x,y,z	-	Coordinate within the chunk
		 * 
		 *	Returns the offset of the block
		 */

		if (x < 0) x = 0;
		if (y < 0) y = 0;
		if (z < 0) z = 0;
		
		if (x >= CHUNK_WIDTH) x = CHUNK_WIDTH-1;
		if (y >= CHUNK_LENGTH) y = CHUNK_LENGTH-1;
		if (z >= CHUNK_HEIGHT) z = CHUNK_HEIGHT-1;

		return ((x*CHUNK_WIDTH)+y)*CHUNK_HEIGHT+z;
	}

}
