/*
 * Flags which block faces are exposed in one 16x16x128 chunk and reports them to the game runner.
 * The caller passes the chunk's heightmap, side and block buffers to the constructor, then sets
 * the id, opaque table and the neighbours' buffers before run. For each non-opaque block up to a
 * height limit, any non-air neighbour gets the face toward it flagged, in this chunk's side buffer
 * or, across an edge, in the neighbour's. Every flagged index is also queued, and run copies the
 * five queues into one map sent back as an async event.
 */
package com.dalvanix.ouyacraft;

import com.yoyogames.runner.RunnerJNILib;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

class SideGen implements Runnable {
    /**
     * Event type and task code go into the posted map; code 0 marks a generation result, apart
     * from the chunk save (code 5).
     */
    int EVENT_OTHER_SOCIAL = 70;
    int TASK_CODE = 0;
    int chunk_id = 0;

    /**
     * Indexed by block id & 0xFF; an entry of 0 means the block is not opaque, so its neighbours'
     * facing faces get flagged.
     */
    ByteBuffer blockOpaque;
    /**
     * Indices into sideBuff that got a flag during this pass. An index is added each time a flag
     * is set, so it may repeat when several see-through blocks border it.
     */
    Queue<Integer> modelQueue = new LinkedList<>();

    /**
     * Neighbour chunks' side buffers, written when an edge block of this chunk is not opaque. They
     * hold indices in the neighbour's own layout, e.g. x = 15 in the west chunk, and fill the
     * matching per-side queues.
     */
    ByteBuffer northSideBuff;
    ByteBuffer southSideBuff;
    ByteBuffer eastSideBuff;
    ByteBuffer westSideBuff;
    Queue<Integer> northModelQueue = new LinkedList<>();
    Queue<Integer> southModelQueue = new LinkedList<>();
    Queue<Integer> eastModelQueue = new LinkedList<>();
    Queue<Integer> westModelQueue = new LinkedList<>();


    /**
     * This chunk's buffers: the heightmap holds one signed byte per column at x * 16 + y, while
     * the block and side buffers hold one byte per block at the index from blockToAddr.
     */
    ByteBuffer heightmapBuff;
    ByteBuffer sideBuff;
    ByteBuffer blockBuff;

    /**
     * Neighbour heightmaps are read for every edge column with no null check, so all four must be
     * set before run.
     */
    ByteBuffer northHeightmapBuff;
    ByteBuffer southHeightmapBuff;
    ByteBuffer eastHeightmapBuff;
    ByteBuffer westHeightmapBuff;

    /**
     * A neighbour block buffer may be null; a missing one counts as a non-air block (value 1), so
     * the edge face still gets flagged.
     */
    ByteBuffer northBlockBuff;
    ByteBuffer southBlockBuff;
    ByteBuffer eastBlockBuff;
    ByteBuffer westBlockBuff;

    /**
     * Side codes taken by the three setters; any other value is ignored by them.
     */
    final int NORTH = 1;
    final int SOUTH = 2;
    final int EAST = 3;
    final int WEST = 4;

    final int CHUNK_WIDTH = 16;
    final int CHUNK_LENGTH = 16;
    final int CHUNK_HEIGHT = 128;

    /**
     * Stores the three buffers without copying; this task writes into the side buffer passed here.
     */
    SideGen(ByteBuffer hm, ByteBuffer sb, ByteBuffer bb)
    {
        heightmapBuff = hm;
        sideBuff = sb;
        blockBuff = bb;
    }

    public void SideGenSetChunkId(int id)
    {
        chunk_id = id;
    }

    /**
     * Each setter stores its buffer under the side code given; the switch labels compile because
     * the codes are final fields with constant values.
     */
    public void SideGenSetBlockBuff(int side, ByteBuffer bb)
    {
        switch(side)
        {
            case NORTH:
                northBlockBuff = bb;
                break;
            case SOUTH:
                southBlockBuff = bb;
                break;
            case EAST:
                eastBlockBuff = bb;
                break;
            case WEST:
                westBlockBuff = bb;
                break;
            default:
                break;
        }
    }

    public void SideGenSetSideBuff(int side, ByteBuffer bb)
    {
        switch(side)
        {
            case NORTH:
                northSideBuff = bb;
                break;
            case SOUTH:
                southSideBuff = bb;
                break;
            case EAST:
                eastSideBuff= bb;
                break;
            case WEST:
                westSideBuff = bb;
                break;
            default:
                break;
        }
    }

    public void SideGenSetHeightmapBuff(int side, ByteBuffer bb)
    {
        switch(side)
        {
            case NORTH:
                northHeightmapBuff = bb;
                break;
            case SOUTH:
                southHeightmapBuff = bb;
                break;
            case EAST:
                eastHeightmapBuff= bb;
                break;
            case WEST:
                westHeightmapBuff = bb;
                break;
            default:
                break;
        }
    }

    public void SideGenSetOpaque(ByteBuffer bb)
    {
        blockOpaque = bb;
    }

    // For every non-opaque block, flag the facing side of each non-air neighbour
    // (bit 0x1 top, 0x20 bottom, 0x10 north, 0x8 south, 0x4 east, 0x2 west)
    private void SideGenGenerateSide()
    {
        for(int x = 0; x < CHUNK_WIDTH; x++)
        {
            for(int y = 0; y < CHUNK_LENGTH; y++)
            {
                // Scanning starts at z = 0 and runs at least one block above this column's own
                // height.
                int upLimit = heightmapBuff.get(x * CHUNK_WIDTH + y) + 1;
                int downLimit = 0;
                int eastLimit = 0;
                int westLimit = 0;
                byte northLimit;
                byte southLimit;
                // On the chunk's north edge (y = 0) the limit comes from the north chunk's row y =
                // 15 for the same x, and on the south edge from its row y = 0.
                if(y == 0)
                {
                    northLimit = northHeightmapBuff.get(x * CHUNK_WIDTH + CHUNK_LENGTH - 1);
                }
                else
                {
                    northLimit = heightmapBuff.get((x) * CHUNK_WIDTH + y - 1);
                }

                if(y == CHUNK_LENGTH - 1)
                {
                    southLimit = southHeightmapBuff.get(x * CHUNK_WIDTH + 0);
                }
                else
                {
                    southLimit = heightmapBuff.get((x) * CHUNK_WIDTH + y + 1);
                }

                // Across the east edge the east chunk's column x = 0 sits at index y; across the
                // west edge the west chunk's column x = 15 sits at y + 240.
                if(x == CHUNK_WIDTH - 1)
                {
                    eastLimit = eastHeightmapBuff.get(y + 0);
                }
                else
                {
                    eastLimit = heightmapBuff.get((x + 1) * CHUNK_WIDTH + y);
                }

                if(x == 0)
                {
                    westLimit = westHeightmapBuff.get(y + CHUNK_LENGTH * (CHUNK_WIDTH - 1));
                }
                else
                {
                    westLimit = heightmapBuff.get((x - 1) * CHUNK_WIDTH + y);
                }

                // Taking the tallest of the column and its four neighbours makes sure see-through
                // cells beside a taller neighbour are scanned; heights 10, 40, 12, 9, 11 give
                // extLimit 40, so z runs 0..40.
                int extLimit = Math.max( Math.max( Math.max( Math.max(upLimit, northLimit), southLimit), eastLimit), westLimit);

                // When extLimit reaches 128 the last pass reads at z = 128, which blockToAddr
                // clamps to 127.
                for(int z = downLimit; z <= extLimit; z++)
                {
                    int addr = blockToAddr(x, y, z);
                    int blockId = blockBuff.get(addr);
                    // The block id is an unsigned byte, 0..255, used as the index into blockOpaque.
                    if(blockOpaque.get(blockId & 0xFF) == 0)
                    {
                        byte up;
                        byte down;
                        byte north;
                        byte south;
                        byte east;
                        byte west;

                        // Above the top layer there is nothing, so up is 0 and no top face is
                        // flagged there.
                        if((z + 1) < CHUNK_HEIGHT)
                            up = blockBuff.get(blockToAddr(x, y, z + 1));
                        else
                            up = 0;

                        // Below z = 0, down is set to 1, but the check further on also needs z - 1
                        // >= 0, so no bottom face is written there.
                        if((z - 1) >= 0)
                            down = blockBuff.get(blockToAddr(x, y, z - 1));
                        else
                            down = 1;

                        if((y + 1) < CHUNK_LENGTH)
                            south = blockBuff.get(blockToAddr(x, y + 1, z));
                        else if(southBlockBuff != null)
                            south = southBlockBuff.get(blockToAddr(x, 0, z));
                        else
                            south = 1;

                        if((y - 1) >= 0)
                            north = blockBuff.get(blockToAddr(x, y - 1, z));
                        else if(northBlockBuff != null)
                            north = northBlockBuff.get(blockToAddr(x, CHUNK_LENGTH - 1, z));
                        else
                            north = 1;

                        if((x - 1) >= 0)
                            west = blockBuff.get(blockToAddr(x - 1, y, z));
                        else if(westBlockBuff != null)
                            west = westBlockBuff.get(blockToAddr(CHUNK_WIDTH - 1, y, z));
                        else
                            west = 1;

                        if((x + 1) < CHUNK_WIDTH)
                            east = blockBuff.get(blockToAddr(x + 1, y, z));
                        else if(eastBlockBuff != null)
                            east = eastBlockBuff.get(blockToAddr(0, y, z));
                        else
                            east = 1;

                        // The conditional add sets the bit only once, acting as an OR, so flags
                        // already set by earlier passes or other neighbours stay as they are.
                        if(up != 0 && (z + 1) < CHUNK_HEIGHT)
                        {
                            int upPos = blockToAddr(x, y, z + 1);
                            byte newSide = sideBuff.get(upPos);
                            if((newSide & 0x1) == 0)
                            {
                                newSide = (byte) (newSide + 1);
                            }
                            sideBuff.put(upPos, newSide);
                            modelQueue.offer(upPos);
                        }
                        if(down != 0 && (z - 1) >= 0)
                        {
                            int downPos = blockToAddr(x, y, z - 1);
                            byte newSide = sideBuff.get(downPos);
                            if((newSide & 0x20) == 0)
                            {
                                newSide = (byte) (newSide + 0x20);
                            }
                            sideBuff.put(downPos, newSide);
                            modelQueue.offer(downPos);
                        }
                        if(north != 0)
                        {
                            if((y - 1) >= 0)
                            {
                                int northPos = blockToAddr(x, y - 1, z);
                                byte newSide = sideBuff.get(northPos);
                                if((newSide & 0x10) == 0)
                                {
                                    newSide = (byte) (newSide + 0x10);
                                }
                                sideBuff.put(northPos, newSide);
                                modelQueue.offer(northPos);
                            }
                            else
                            {
                                int northPos = blockToAddr(x, CHUNK_LENGTH - 1, z);
                                byte newSide = northSideBuff.get(northPos);
                                if((newSide & 0x10) == 0)
                                {
                                    newSide = (byte) (newSide + 0x10);
                                }
                                northSideBuff.put(northPos, newSide);
                                northModelQueue.offer(northPos);

                            }
                        }
                        if(south != 0)
                        {
                            if((y + 1) < CHUNK_LENGTH)
                            {
                                int southPos = blockToAddr(x, y + 1, z);
                                byte newSide = sideBuff.get(southPos);
                                if((newSide & 0x8) == 0)
                                {
                                    newSide = (byte) (newSide + 0x8);
                                }
                                sideBuff.put(southPos, newSide);
                                modelQueue.offer(southPos);
                            }
                            else
                            {
                                int southPos = blockToAddr(x, 0, z);
                                byte newSide = southSideBuff.get(southPos);
                                if((newSide & 0x8) == 0)
                                {
                                    newSide = (byte) (newSide + 0x8);
                                }
                                southSideBuff.put(southPos, newSide);
                                southModelQueue.offer(southPos);

                            }
                        }
                        if(east != 0)
                        {
                            if((x + 1) < CHUNK_WIDTH)
                            {
                                int eastPos = blockToAddr(x + 1, y, z);
                                byte newSide = sideBuff.get(eastPos);
                                if((newSide & 0x4) == 0)
                                {
                                    newSide = (byte) (newSide + 0x4);
                                }
                                sideBuff.put(eastPos, newSide);
                                modelQueue.offer(eastPos);
                            }
                            else
                            {
                                int eastPos = blockToAddr(0, y, z);
                                byte newSide = eastSideBuff.get(eastPos);
                                if((newSide & 0x4) == 0)
                                {
                                    newSide = (byte) (newSide + 0x4);
                                }
                                eastSideBuff.put(eastPos, newSide);
                                eastModelQueue.offer(eastPos);

                            }
                        }
                        if(west != 0)
                        {
                            if((x - 1) >= 0)
                            {
                                int westPos = blockToAddr(x - 1, y, z);
                                byte newSide = sideBuff.get(westPos);
                                if((newSide & 0x2) == 0)
                                {
                                    newSide = (byte) (newSide + 0x2);
                                }
                                sideBuff.put(westPos, newSide);
                                modelQueue.offer(westPos);
                            }
                            else
                            {
                                int westPos = blockToAddr(CHUNK_WIDTH - 1, y, z);
                                byte newSide = westSideBuff.get(westPos);
                                if((newSide & 0x2) == 0)
                                {
                                    newSide = (byte) (newSide + 0x2);
                                }
                                westSideBuff.put(westPos, newSide);
                                westModelQueue.offer(westPos);

                            }
                        }
                    }
                }
            }
        }
    }
    @Override
    public void run()
    {
        // The queues are filled only by this call and emptied by the loops below, so a second run
        // starts them empty but works on side buffers already flagged.
        SideGenGenerateSide();

        int id = 0;
        // The map carries the id, task code and five queue sizes, so the receiver knows how many
        // numbered entries of each kind follow.
        int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddDouble(dsMapIndex, "chunk_id", chunk_id);
        RunnerJNILib.DsMapAddDouble(dsMapIndex, "TASK_CODE", TASK_CODE);
        RunnerJNILib.DsMapAddDouble(dsMapIndex, "modelQueueSize", modelQueue.size());
        RunnerJNILib.DsMapAddDouble(dsMapIndex, "northQueueSize", northModelQueue.size());
        RunnerJNILib.DsMapAddDouble(dsMapIndex, "southQueueSize", southModelQueue.size());
        RunnerJNILib.DsMapAddDouble(dsMapIndex, "eastQueueSize", eastModelQueue.size());
        RunnerJNILib.DsMapAddDouble(dsMapIndex, "westQueueSize", westModelQueue.size());
        id = 0;
        // Each queue is drained in insertion order into keys such as modelQueueVal0,
        // modelQueueVal1 and so on, counting from 0 again for each queue.
        while(!modelQueue.isEmpty())
        {
            RunnerJNILib.DsMapAddDouble(dsMapIndex, "modelQueueVal" + String.valueOf(id), modelQueue.poll().doubleValue());
            id++;
        }
        id = 0;
        while(!northModelQueue.isEmpty())
        {
            RunnerJNILib.DsMapAddDouble(dsMapIndex, "northQueueVal" + String.valueOf(id), northModelQueue.poll().doubleValue());
            id++;
        }
        id = 0;
        while(!southModelQueue.isEmpty())
        {
            RunnerJNILib.DsMapAddDouble(dsMapIndex, "southQueueVal" + String.valueOf(id), southModelQueue.poll().doubleValue());
            id++;
        }
        id = 0;
        while(!eastModelQueue.isEmpty())
        {
            RunnerJNILib.DsMapAddDouble(dsMapIndex, "eastQueueVal" + String.valueOf(id), eastModelQueue.poll().doubleValue());
            id++;
        }
        id = 0;
        while(!westModelQueue.isEmpty())
        {
            RunnerJNILib.DsMapAddDouble(dsMapIndex, "westQueueVal" + String.valueOf(id), westModelQueue.poll().doubleValue());
            id++;
        }
        // The map is posted only after all queues are copied into it.
        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
    }


    // Clamps the coordinates into the chunk and returns the x-major, z-innermost index
    private int blockToAddr(int i, int j, int k)
    {
        // Out-of-range coordinates are clamped to the nearest edge instead of throwing. For (2, 3,
        // 5) the index is 2 * 2048 + 3 * 128 + 5 = 4485; the largest, (15, 15, 127), is 32767.
        if(i < 0)
            i = 0;
        if(j < 0)
            j = 0;
        if(k < 0)
            k = 0;
        if(i >= CHUNK_WIDTH)
            i = CHUNK_WIDTH - 1;
        if(j >= CHUNK_LENGTH)
            j = CHUNK_LENGTH - 1;
        if(k >= CHUNK_HEIGHT)
            k = CHUNK_HEIGHT - 1;

        return i * CHUNK_WIDTH * CHUNK_HEIGHT + j * CHUNK_HEIGHT + k;
    }
}
