package com.dalvanix.ouyacraft;

import android.util.Log;

import com.yoyogames.runner.RunnerJNILib;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

/**
 * Reads one chunk's bytes back from the file SaveChunk wrote, then posts an async event carrying
 * chunk_id and TASK_CODE 6 so the game side can match the reply to this task.
 */
public class LoadChunk implements Runnable
{
    int EVENT_OTHER_SOCIAL = 70;
    int TASK_CODE = 6;
    int chunk_id = 0;
    ByteBuffer loadBuff;
    int chunk_x;
    int chunk_y;

    LoadChunk(ByteBuffer bb, int cx, int cy)
    {
        loadBuff = bb;
        chunk_x = cx;
        chunk_y = cy;
    }

    public void SetChunkId(int id)
    {

        chunk_id = id;
    }
    @Override
    public void run()
    {
        File baseDir = RunnerJNILib.GetApplicationContext().getExternalFilesDir(null);
        String fullPath = "worlds/world_1/" + chunk_x + "/" + chunk_y + ".chnk";
        File file = new File(baseDir, fullPath);

        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // The bytes go in from the buffer's current position, and put advances that position.
            byte[] arr = new byte[(int) file.length()];
            dis.readFully(arr);
            loadBuff.put(arr);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.i("yoyo", sw.toString());
        }

        // The event is posted whether or not the read succeeded, so a failed read shows up only
        // in the log.
        int dsMapIndex = RunnerJNILib.jCreateDsMap( null, null, null );
        RunnerJNILib.DsMapAddDouble(dsMapIndex, "chunk_id", chunk_id);
        RunnerJNILib.DsMapAddDouble(dsMapIndex, "TASK_CODE", TASK_CODE);
        RunnerJNILib.CreateAsynEventWithDSMap( dsMapIndex, EVENT_OTHER_SOCIAL);
    }
}
