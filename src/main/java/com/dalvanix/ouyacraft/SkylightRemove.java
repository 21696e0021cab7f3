/*
 * Recomputes the 4-bit skylight of one 16×16×128 chunk after queued cells lose their light,
 * spreads light back in from cells that still have it, and posts the outcome to the game runner as
 * an asynchronous event. The caller builds the object around the chunk's light, block and
 * heightmap buffers, supplies the opacity table and the four neighbour chunks' buffers, fills the
 * two input queues through AddRemoveQueue and AddQueue, and then runs it. run() first zeroes each
 * queued cell and pairs it with its old level, then spreads that darkness outward, and then floods
 * light back from the cells the darkening pass handed over. Cells that fall in a neighbour chunk
 * are not processed further here. Their addresses are gathered per side and sent in a ds map,
 * together with flags that say which edges of this chunk changed.
 */
package com.dalvanix.ouyacraft;

import android.util.Log;

import com.yoyogames.runner.RunnerJNILib;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * All state lives in fields. Queues drained by run end empty, but the four update flags and count
 * are only ever raised or increased and are never reset.
 */
class SkylightRemove implements Runnable {
    /**
     * Passed as the event type to CreateAsynEventWithDSMap when the result is posted.
     */
    int EVENT_OTHER_SOCIAL = 70;
    int TASK_CODE = 4;
    /**
     * Echoed back unchanged under the chunk_id key. It stays 0 unless SetChunkId is called.
     */
    int chunk_id = 0;

    /**
     * Direction codes accepted by the Set*Buff methods. North is y-1, south y+1, east x+1 and west
     * x-1 in block coordinates, and z is height.
     */
    final int NORTH = 1, SOUTH = 2, EAST = 3, WEST = 4;
    /**
     * Every buffer is addressed through blockToAddr, so each one must hold 16*16*128 = 32768
     * bytes, one per cell.
     */
    final int CHUNK_WIDTH = 16, CHUNK_LENGTH = CHUNK_WIDTH, CHUNK_HEIGHT = 128;
    /**
     * Raw cell addresses from AddRemoveQueue, consumed only by convertQueue.
     */
    Queue<Integer> indexQueue = new LinkedList<Integer>();
    /**
     * Holds alternating entries: a cell address, then the skylight level that cell had before it
     * was zeroed. Every offer must come as such a pair, or the two polls in
     * PropagateSkylightRemoval fall out of step.
     */
    Queue<Integer> skylightRemoveBfsQueue = new LinkedList<Integer>();
    /**
     * Lit cells whose light must be spread again. It is fed by AddQueue, by the removal pass for
     * neighbours at least as bright as the removed level, and by PropagateSkylight itself.
     */
    Queue<Integer> skylightBfsQueue = new LinkedList <Integer>();

    /**
     * Addresses, in the neighbour chunk's own coordinates, of its border cells that this run lit,
     * or found bright enough to refill from. run drains them into the result map.
     */
    Queue<Integer> northSkylightQueue = new LinkedList<Integer>();
    Queue<Integer> southSkylightQueue = new LinkedList<Integer>();
    Queue<Integer> eastSkylightQueue = new LinkedList<Integer>();
    Queue<Integer> westSkylightQueue = new LinkedList<Integer>();

    /**
     * Addresses in a neighbour chunk of border cells dimmer than light removed here. Unlike the
     * local removal queue, these hold no levels, and the neighbour's light is not zeroed.
     */
    Queue<Integer> northSkylightRemoveQueue = new LinkedList<Integer>();
    Queue<Integer> southSkylightRemoveQueue = new LinkedList<Integer>();
    Queue<Integer> eastSkylightRemoveQueue = new LinkedList<Integer>();
    Queue<Integer> westSkylightRemoveQueue = new LinkedList <Integer>();

    /**
     * Raised when light changes on, or next to, the matching edge row or column of this chunk. run
     * sends them as 1 or 0.
     */
    boolean updateSkylightNorth = false;
    boolean updateSkylightSouth = false;
    boolean updateSkylightEast = false;
    boolean updateSkylightWest = false;



    /**
     * Light bytes keep skylight in the high nibble, and every write here preserves the low nibble.
     */
    ByteBuffer blockBuff, heightmapBuff, lightBuff;
    ByteBuffer southBlockBuff, northBlockBuff, eastBlockBuff, westBlockBuff;
    ByteBuffer southHeightmapBuff, northHeightmapBuff, eastHeightmapBuff, westHeightmapBuff;
    ByteBuffer southLightBuff, northLightBuff, eastLightBuff, westLightBuff;
    /**
     * Looked up with block & 0xFF, so it needs 256 entries. 0 lets light through, and any other
     * value stops it.
     */
    ByteBuffer blockOpaque;
    int count = 0;

    /**
     * Only the chunk's own buffers are taken here. The neighbour buffers and the opacity table
     * must be set before run, since edge cells read them and a missing buffer throws a
     * NullPointerException.
     */
    SkylightRemove(ByteBuffer lightBuff, ByteBuffer blockBuff, ByteBuffer heightmapBuff){
        this.lightBuff = lightBuff;
        this.blockBuff = blockBuff;
        this.heightmapBuff = heightmapBuff;
    }

    public void SetChunkId(int chunkId) {
        chunk_id = chunkId;
    }

    public void SetOpaque(ByteBuffer opaqueBuff) { blockOpaque = opaqueBuff; }

    /**
     * Stores bf for the side named by where. Any value other than 1 to 4 is silently ignored.
     */
    public void SetBlockBuff(int where, ByteBuffer bf){
        switch (where){
            case NORTH:
                northBlockBuff = bf;
                break;
            case SOUTH:
                southBlockBuff = bf;
                break;
            case EAST:
                eastBlockBuff = bf;
                break;
            case WEST:
                westBlockBuff = bf;
                break;
        }
    }

    /**
     * where is truncated to int, so 2.0 selects SOUTH. The block-buffer setter takes an int
     * instead.
     */
    public void SetLightBuff(double where, ByteBuffer bf){
        switch ((int)where){
            case NORTH:
                northLightBuff = bf;
                break;
            case SOUTH:
                southLightBuff = bf;
                break;
            case EAST:
                eastLightBuff = bf;
                break;
            case WEST:
                westLightBuff = bf;
                break;
        }
    }

    public void SetHeightmapBuff(double where, ByteBuffer bf){
        switch ((int)where){
            case NORTH:
                northHeightmapBuff = bf;
                break;
            case SOUTH:
                southHeightmapBuff = bf;
                break;
            case EAST:
                eastHeightmapBuff = bf;
                break;
            case WEST:
                westHeightmapBuff = bf;
                break;
        }
    }

    /**
     * The cell spreads from whatever level lightBuff holds for it when PropagateSkylight runs.
     */
    public void AddQueue(Integer value){
        skylightBfsQueue.offer(value);
    }

    /**
     * The cell's level is read only later, when run calls convertQueue.
     */
    public void AddRemoveQueue(Integer value){
        indexQueue.offer(value);
    }

    /**
     * The mask after the shift drops sign extension. A stored byte 0xA3, negative as a Java byte,
     * shifts to -6, and masking gives 10.
     */
    private byte getSkylight(ByteBuffer buff, int x){
        return (byte) ((buff.get(x) >> 4) & 0xF);
    }

    /**
     * Replaces the high nibble and keeps the low one, so 0x3A with val 5 becomes 0x5A. val is
     * expected in 0..15, because higher bits are lost in the byte cast.
     */
    private void setSkylight(ByteBuffer buff, int addr, byte val){
        buff.put(addr, (byte) ((buff.get(addr) & 0xF) | (val << 4)));
    }

    /**
     * Each cell is zeroed as it is paired. The removal pass then sees it as dark and never queues
     * it again, since its tests need a nonzero level.
     */
    private void convertQueue(){
        while (!indexQueue.isEmpty()){
            int blockAddr = indexQueue.poll();
            byte level = getSkylight(lightBuff, blockAddr);
            setSkylight(lightBuff, blockAddr, (byte)0);
            skylightRemoveBfsQueue.offer(blockAddr);
            skylightRemoveBfsQueue.offer((int)(level));
        }
    }

    /**
     * Breadth-first darkening. A neighbour with a nonzero level below the removed one may have
     * been lit through this cell, so it is cleared and queued with its own old level. A neighbour
     * at least as bright has another source and goes to skylightBfsQueue to refill the gap. For
     * example, removing a 12 clears an adjacent 11 but keeps an adjacent 13 for refilling.
     */
    private void PropagateSkylightRemoval(){
        while (!skylightRemoveBfsQueue.isEmpty()){
            count++;
            int index = skylightRemoveBfsQueue.poll();
            // Relies on the pair layout. An unpaired address would make this poll return null, and
            // unboxing it throws.
            byte level = (byte)skylightRemoveBfsQueue.poll().intValue();
            // Inverse of blockToAddr, where index = x*2048 + y*128 + z. For example, 5000 gives
            // x=2, y=7, z=8.
            int skyX = index/CHUNK_WIDTH/CHUNK_HEIGHT;
            int skyY = index/CHUNK_HEIGHT - skyX*CHUNK_WIDTH;
            int skyZ = index - (skyX*CHUNK_WIDTH+skyY)*CHUNK_HEIGHT;

            //UP
            if (skyZ+1 < CHUNK_HEIGHT){
                byte neighbourLevel = getSkylight(lightBuff, blockToAddr(skyX,skyY,skyZ+1));
                if (neighbourLevel != 0 && neighbourLevel < level){
                    skylightRemoveBfsQueue.offer(blockToAddr(skyX,skyY,skyZ+1));
                    skylightRemoveBfsQueue.offer((int)neighbourLevel);
                    // Zeroing at offer time stops another neighbour from queueing the same cell
                    // again.
                    setSkylight(lightBuff, blockToAddr(skyX,skyY,skyZ+1), (byte)0);
                } else if (neighbourLevel >= level) {
                    // When the removed level is 0, every neighbour lands here, since none can be
                    // both nonzero and below 0.
                    skylightBfsQueue.offer(blockToAddr(skyX,skyY,skyZ+1));
                }
            }

            //DOWN
            if (skyZ-1 >= 0){
                byte neighbourLevel = getSkylight(lightBuff, blockToAddr(skyX,skyY,skyZ-1));
                // Downward the test is <= rather than <, so an equal level directly below is
                // treated as fed from this cell and cleared. PropagateSkylight carries 15 down
                // unchanged.
                if (neighbourLevel != 0 && neighbourLevel <= level){
                    skylightRemoveBfsQueue.offer(blockToAddr(skyX,skyY,skyZ-1));
                    skylightRemoveBfsQueue.offer((int)neighbourLevel);
                    setSkylight(lightBuff, blockToAddr(skyX,skyY,skyZ-1), (byte)0);
                } else if (neighbourLevel >= level) {
                    skylightBfsQueue.offer(blockToAddr(skyX,skyY,skyZ-1));
                }
            }

            //SKY NORTH
            if (skyY-1 >= 0) {
                byte neighbourLevel = getSkylight(lightBuff, blockToAddr(skyX,skyY-1,skyZ));
                // The flag is raised whenever the neighbour sits on the edge row, whatever its
                // level.
                if (skyY-1 == 0) updateSkylightNorth = true;
                if (neighbourLevel != 0 && neighbourLevel < level) {
                    skylightRemoveBfsQueue.offer(blockToAddr(skyX,skyY-1,skyZ));
                    skylightRemoveBfsQueue.offer((int)neighbourLevel);
                    setSkylight(lightBuff, blockToAddr(skyX,skyY-1,skyZ), (byte) 0);
                } else if (neighbourLevel >= level) {
                    skylightBfsQueue.offer(blockToAddr(skyX,skyY-1,skyZ));
                }
            } else {
                // North of y = 0 is row 15 of the north chunk, read from northLightBuff.
                byte neighbourLevel = getSkylight(northLightBuff, blockToAddr(skyX,CHUNK_WIDTH-1,skyZ));
                if (neighbourLevel != 0 && neighbourLevel < level) {
                    // Only the address is recorded, and the north chunk's light is left as is. The
                    // address leaves through the result map.
                    northSkylightRemoveQueue.offer(blockToAddr(skyX,CHUNK_WIDTH-1,skyZ));
                } else if (neighbourLevel >= level) {
                    northSkylightQueue.offer(blockToAddr(skyX,CHUNK_WIDTH-1,skyZ));
                }
            }

            //SKY SOUTH
            if (skyY+1 < CHUNK_WIDTH) {
                byte neighbourLevel = getSkylight(lightBuff, blockToAddr(skyX,skyY+1,skyZ));
                // For the south side the edge is row 15, so the flag follows the neighbour at
                // CHUNK_WIDTH-1.
                if (skyY+1 == CHUNK_WIDTH-1) updateSkylightSouth = true;
                if (neighbourLevel != 0 && neighbourLevel < level) {
                    skylightRemoveBfsQueue.offer(blockToAddr(skyX,skyY+1,skyZ));
                    skylightRemoveBfsQueue.offer((int)neighbourLevel);
                    setSkylight(lightBuff, blockToAddr(skyX,skyY+1,skyZ), (byte) 0);
                } else if (neighbourLevel >= level) {
                    skylightBfsQueue.offer(blockToAddr(skyX,skyY+1,skyZ));
                }
            } else {
                byte neighbourLevel = getSkylight(southLightBuff, blockToAddr(skyX,0,skyZ));
                if (neighbourLevel != 0 && neighbourLevel < level) {
                    southSkylightRemoveQueue.offer(blockToAddr(skyX,0,skyZ));
                } else if (neighbourLevel >= level) {
                    southSkylightQueue.offer(blockToAddr(skyX,0,skyZ));
                }
            }

            //SKY EAST
            if (skyX+1 < CHUNK_WIDTH) {
                byte neighbourLevel = getSkylight(lightBuff, blockToAddr(skyX+1,skyY,skyZ));
                if (skyX+1 == CHUNK_WIDTH-1) updateSkylightEast = true;
                if (neighbourLevel != 0 && neighbourLevel < level) {
                    skylightRemoveBfsQueue.offer(blockToAddr(skyX+1,skyY,skyZ));
                    skylightRemoveBfsQueue.offer((int)neighbourLevel);
                    setSkylight(lightBuff, blockToAddr(skyX+1,skyY,skyZ), (byte) 0);
                } else if (neighbourLevel >= level) {
                    skylightBfsQueue.offer(blockToAddr(skyX+1,skyY,skyZ));
                }
            } else {
                // East of x = 15 is column 0 of the east chunk, and west of x = 0 is column 15 of
                // the west chunk.
                byte neighbourLevel = getSkylight(eastLightBuff, blockToAddr(0,skyY,skyZ));
                if (neighbourLevel != 0 && neighbourLevel < level) {
                    eastSkylightRemoveQueue.offer(blockToAddr(0,skyY,skyZ));
                } else if (neighbourLevel >= level) {
                    eastSkylightQueue.offer(blockToAddr(0,skyY,skyZ));
                }
            }

            //SKY WEST
            if (skyX-1 >= 0) {
                byte neighbourLevel = getSkylight(lightBuff, blockToAddr(skyX-1,skyY,skyZ));
                if (skyX-1 == 0) updateSkylightWest = true;
                if (neighbourLevel != 0 && neighbourLevel < level) {
                    skylightRemoveBfsQueue.offer(blockToAddr(skyX-1,skyY,skyZ));
                    skylightRemoveBfsQueue.offer((int)neighbourLevel);
                    setSkylight(lightBuff, blockToAddr(skyX-1,skyY,skyZ), (byte) 0);
                } else if (neighbourLevel >= level) {
                    skylightBfsQueue.offer(blockToAddr(skyX-1,skyY,skyZ));
                }
            } else {
                byte neighbourLevel = getSkylight(westLightBuff, blockToAddr(CHUNK_WIDTH-1,skyY,skyZ));
                if (neighbourLevel != 0 && neighbourLevel < level) {
                    westSkylightRemoveQueue.offer(blockToAddr(CHUNK_WIDTH-1,skyY,skyZ));
                } else if (neighbourLevel >= level) {
                    westSkylightQueue.offer(blockToAddr(CHUNK_WIDTH-1,skyY,skyZ));
                }
            }
        }

        Log.i("yoyo", "iterations in skylight remove: "+count);
    }

    /**
     * Breadth-first fill from each queued cell. Up and sideways, a transparent neighbour gets
     * curLight-1 only when it is at least 2 below. For example, curLight 9 raises a neighbour at 7
     * or less to 8, but leaves one at 8 alone.
     */
    private void PropagateSkylight(){
        while (!skylightBfsQueue.isEmpty()){
            int index = skylightBfsQueue.poll();
            int skyX = index/CHUNK_WIDTH/CHUNK_HEIGHT;
            int skyY = index/CHUNK_HEIGHT - skyX*CHUNK_WIDTH;
            int skyZ = index - (skyX*CHUNK_WIDTH+skyY)*CHUNK_HEIGHT;
            // The popped cell's own block is not checked. Its stored level is taken as the source.
            byte curLight = getSkylight(lightBuff, index);


            //TOP
            int light = curLight;
            if (skyZ+1 < CHUNK_HEIGHT) {
                byte block = blockBuff.get(blockToAddr(skyX, skyY, skyZ + 1));
                byte level = getSkylight(lightBuff, blockToAddr(skyX, skyY, skyZ + 1));
                if (blockOpaque.get(block & 0xFF) == 0 && level + 2 <= curLight) {
                    setSkylight(lightBuff, blockToAddr(skyX, skyY, skyZ+1), (byte)(Math.max(curLight-1, 0)));
                    skylightBfsQueue.offer(blockToAddr(skyX, skyY, skyZ+1));
                }
            }

            //BOTTOM
            if (skyZ-1 >= 0) {
                byte block = blockBuff.get(blockToAddr(skyX, skyY, skyZ - 1));
                byte level = getSkylight(lightBuff, blockToAddr(skyX, skyY, skyZ - 1));
                // Downward the neighbour only needs to be 1 below. With curLight 15, a cell at 14
                // is raised to 15, and with curLight 10, a cell at 9 or less is set to 9.
                if (blockOpaque.get(block & 0xFF) == 0 && level + 1 <= curLight) {
                    // full skylight travels straight down without fading
                    if (curLight != 15) {
                        light = light-1;
                    }
                    setSkylight(lightBuff, blockToAddr(skyX, skyY, skyZ - 1), (byte)light);
                    skylightBfsQueue.offer(blockToAddr(skyX, skyY, (Math.max(skyZ - 1, 0))));
                }
            }

            //NORTH
            byte block, level;
            // Block and level come from this chunk, or at y = 0 from row 15 of the north chunk.
            // The other three sides repeat this pattern.
            if (skyY-1 >= 0) {
                block = blockBuff.get(blockToAddr(skyX,skyY-1,skyZ));
                level = getSkylight(lightBuff, blockToAddr(skyX,skyY-1,skyZ));
            } else {
                block = northBlockBuff.get(blockToAddr(skyX,CHUNK_LENGTH-1,skyZ));
                level = getSkylight(northLightBuff, blockToAddr(skyX,CHUNK_LENGTH-1,skyZ));
            }
            // Block ids index blockOpaque as unsigned bytes, 0..255. A nonzero entry stops light.
            // An opaque neighbour on the edge still marks that side for update.
            if (blockOpaque.get(block & 0xFF) == 0) {
                if (level + 2 <= curLight) {
                    if (skyY - 1 >= 0) {
                        setSkylight(lightBuff, blockToAddr(skyX,skyY-1,skyZ), (byte)(Math.max(curLight-1, 0)));
                        skylightBfsQueue.offer(blockToAddr(skyX,skyY-1,skyZ));
                        // Lighting a cell on row 0 changes the north edge.
                        if (skyY - 1 == 0) updateSkylightNorth =  true;
                    } else {
                        // Across the border, the neighbour's light is written directly and its
                        // address is queued for the result map, but it is not spread further in
                        // this run.
                        northSkylightQueue.offer(blockToAddr(skyX,CHUNK_LENGTH-1,skyZ));
                        setSkylight(northLightBuff, blockToAddr(skyX,CHUNK_LENGTH-1,skyZ), (byte)(Math.max(curLight-1, 0)));
                    }
                }
            } else if (skyY == 0) updateSkylightNorth = true;

            //SOUTH
            if (skyY+1 < CHUNK_LENGTH) {
                block = blockBuff.get(blockToAddr(skyX,skyY+1,skyZ));
                level = getSkylight(lightBuff, blockToAddr(skyX,skyY+1,skyZ));
            } else {
                block = southBlockBuff.get(blockToAddr(skyX,0,skyZ));
                level = getSkylight(southLightBuff, blockToAddr(skyX,0,skyZ));
            }
            if (blockOpaque.get(block & 0xFF) == 0) {
                if (level + 2 <= curLight) {
                    if (skyY + 1 < CHUNK_LENGTH) {
                        setSkylight(lightBuff, blockToAddr(skyX,skyY+1,skyZ), (byte)(Math.max(curLight-1, 0)));
                        skylightBfsQueue.offer(blockToAddr(skyX,skyY+1,skyZ));
                        if (skyY + 1 == CHUNK_LENGTH-1) updateSkylightSouth = true;
                    } else {
                        southSkylightQueue.offer(blockToAddr(skyX,0,skyZ));
                        setSkylight(southLightBuff, blockToAddr(skyX,0,skyZ), (byte)(Math.max(curLight-1, 0)));
                    }
                }
            } else if (skyY == CHUNK_LENGTH-1) updateSkylightSouth = true;

            //WEST
            if (skyX-1 >= 0) {
                block = blockBuff.get(blockToAddr(skyX-1,skyY,skyZ));
                level = getSkylight(lightBuff, blockToAddr(skyX-1,skyY,skyZ));
            } else {
                block = westBlockBuff.get(blockToAddr(CHUNK_WIDTH-1,skyY,skyZ));
                level = getSkylight(westLightBuff, blockToAddr(CHUNK_WIDTH-1,skyY,skyZ));
            }
            if (blockOpaque.get(block & 0xFF) == 0) {
                if (level + 2 <= curLight) {
                    if (skyX - 1 >= 0) {
                        setSkylight(lightBuff, blockToAddr(skyX-1,skyY,skyZ), (byte)(Math.max(curLight-1, 0)));
                        skylightBfsQueue.offer(blockToAddr(skyX-1,skyY,skyZ));
                        if (skyX - 1 == 0) updateSkylightWest =  true;
                    } else {
                        westSkylightQueue.offer(blockToAddr(CHUNK_WIDTH-1,skyY,skyZ));
                        setSkylight(westLightBuff, blockToAddr(CHUNK_WIDTH-1,skyY,skyZ), (byte)(Math.max(curLight-1, 0)));
                    }
                }
            } else if (skyX == 0) updateSkylightWest = true;

            //EAST
            if (skyX+1 < CHUNK_WIDTH) {
                block = blockBuff.get(blockToAddr(skyX+1,skyY,skyZ));
                level = getSkylight(lightBuff, blockToAddr(skyX+1,skyY,skyZ));
            } else {
                block = eastBlockBuff.get(blockToAddr(0,skyY,skyZ));
                level = getSkylight(eastLightBuff, blockToAddr(0,skyY,skyZ));
            }
            if (blockOpaque.get(block & 0xFF) == 0) {
                if (level + 2 <= curLight) {
                    if (skyX + 1 < CHUNK_WIDTH) {
                        setSkylight(lightBuff, blockToAddr(skyX+1,skyY,skyZ), (byte)(Math.max(curLight-1, 0)));
                        skylightBfsQueue.offer(blockToAddr(skyX+1,skyY,skyZ));
                        if (skyX + 1 == CHUNK_WIDTH-1) updateSkylightEast = true;
                    } else {
                        eastSkylightQueue.offer(blockToAddr(0,skyY,skyZ));
                        setSkylight(eastLightBuff, blockToAddr(0,skyY,skyZ), (byte)(Math.max(curLight-1, 0)));
                    }
                }
            } else if (skyX == CHUNK_WIDTH-1) updateSkylightEast = true;
        }

    }

    @Override
    public void run() {
        // Order matters. convertQueue builds the pairs that removal consumes, and removal must
        // finish first so the cells it handed over can refill the region it darkened.
        convertQueue();
        PropagateSkylightRemoval();
        PropagateSkylight();

        // Every value travels as a double. Cell addresses are at most 32767, so they convert
        // exactly.
        int dsMap = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddDouble(dsMap, "chunk_id", chunk_id);
        RunnerJNILib.DsMapAddDouble(dsMap, "TASK_CODE", TASK_CODE);

        if (updateSkylightNorth) RunnerJNILib.DsMapAddDouble(dsMap, "updateSkylightNorth", 1);
        else RunnerJNILib.DsMapAddDouble(dsMap, "updateSkylightNorth", 0);

        if (updateSkylightSouth) RunnerJNILib.DsMapAddDouble(dsMap, "updateSkylightSouth", 1);
        else RunnerJNILib.DsMapAddDouble(dsMap, "updateSkylightSouth", 0);

        if (updateSkylightEast) RunnerJNILib.DsMapAddDouble(dsMap, "updateSkylightEast", 1);
        else RunnerJNILib.DsMapAddDouble(dsMap, "updateSkylightEast", 0);

        if (updateSkylightWest) RunnerJNILib.DsMapAddDouble(dsMap, "updateSkylightWest", 1);
        else RunnerJNILib.DsMapAddDouble(dsMap, "updateSkylightWest", 0);

        // Sizes are read before the loops below drain the queues, which would leave every size 0.
        // Each size matches its numbered keys: a northSkylightRemoveQueueSize of 3 goes with
        // northRemoveQueue0 to northRemoveQueue2.
        RunnerJNILib.DsMapAddDouble(dsMap, "northSkylightQueueSize", northSkylightQueue.size());
        RunnerJNILib.DsMapAddDouble(dsMap, "southSkylightQueueSize", southSkylightQueue.size());
        RunnerJNILib.DsMapAddDouble(dsMap, "eastSkylightQueueSize", eastSkylightQueue.size());
        RunnerJNILib.DsMapAddDouble(dsMap, "westSkylightQueueSize", westSkylightQueue.size());

        RunnerJNILib.DsMapAddDouble(dsMap, "northSkylightRemoveQueueSize", northSkylightRemoveQueue.size());
        RunnerJNILib.DsMapAddDouble(dsMap, "southSkylightRemoveQueueSize", southSkylightRemoveQueue.size());
        RunnerJNILib.DsMapAddDouble(dsMap, "eastSkylightRemoveQueueSize", eastSkylightRemoveQueue.size());
        RunnerJNILib.DsMapAddDouble(dsMap, "westSkylightRemoveQueueSize", westSkylightRemoveQueue.size());
        // Each queue is drained in FIFO order into keys made of a prefix plus a position. The
        // position restarts at 0 for every queue.
        int index = 0;
        while (!northSkylightRemoveQueue.isEmpty()){
            double val = northSkylightRemoveQueue.poll();
            RunnerJNILib.DsMapAddDouble(dsMap, "northRemoveQueue"+index, val);
            index++;
        } index = 0;
        while (!southSkylightRemoveQueue.isEmpty()){
            double val = southSkylightRemoveQueue.poll();
            RunnerJNILib.DsMapAddDouble(dsMap, "southRemoveQueue"+index, val);
            index++;
        } index = 0;
        while (!eastSkylightRemoveQueue.isEmpty()){
            double val = eastSkylightRemoveQueue.poll();
            RunnerJNILib.DsMapAddDouble(dsMap, "eastRemoveQueue"+index, val);
            index++;
        } index = 0;
        while (!westSkylightRemoveQueue.isEmpty()){
            double val = westSkylightRemoveQueue.poll();
            RunnerJNILib.DsMapAddDouble(dsMap, "westRemoveQueue"+index, val);
            index++;
        }

        index = 0;
        while (!northSkylightQueue.isEmpty()){
            double val = northSkylightQueue.poll();
            RunnerJNILib.DsMapAddDouble(dsMap, "northQueue"+index, val);
            index++;
        } index = 0;
        while (!southSkylightQueue.isEmpty()){
            double val = southSkylightQueue.poll();
            RunnerJNILib.DsMapAddDouble(dsMap, "southQueue"+index, val);
            index++;
        } index = 0;
        while (!eastSkylightQueue.isEmpty()){
            double val = eastSkylightQueue.poll();
            RunnerJNILib.DsMapAddDouble(dsMap, "eastQueue"+index, val);
            index++;
        } index = 0;
        while (!westSkylightQueue.isEmpty()){
            double val = westSkylightQueue.poll();
            RunnerJNILib.DsMapAddDouble(dsMap, "westQueue"+index, val);
            index++;
        }

        // The map is the only output of a run, and run itself returns nothing.
        RunnerJNILib.CreateAsynEventWithDSMap(dsMap, EVENT_OTHER_SOCIAL);
    }

    /**
     * Clamps each coordinate into range, then packs the result as z + y*128 + x*2048. So (2, 7, 8)
     * gives 5000, and (-1, 3, 200) clamps to (0, 3, 127) and gives 511 instead of failing. The
     * largest address is 32767.
     */
    private int blockToAddr(int x, int y, int z) {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (z < 0) z = 0;
        if (x >= CHUNK_WIDTH) x = CHUNK_WIDTH-1;
        if (y >= CHUNK_WIDTH) y = CHUNK_WIDTH-1;
        if (z >= CHUNK_HEIGHT) z = CHUNK_HEIGHT-1;
        // CHUNK_LENGTH equals CHUNK_WIDTH, so the x stride is 16*128 = 2048.
        return z + (y * CHUNK_HEIGHT) + (x * CHUNK_LENGTH * CHUNK_HEIGHT);
    }
}
