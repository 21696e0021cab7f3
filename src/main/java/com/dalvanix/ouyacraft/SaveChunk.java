/*
 * Writes one chunk's raw bytes to a per-chunk file in the app's external files directory, then
 * tells the game runner the save finished. The constructor takes the buffer and chunk coordinates,
 * SetChunkId sets the id echoed back, and run does the work, so the id must be set before the task
 * runs.
 */
package com.dalvanix.ouyacraft;

import android.util.Log;

import com.yoyogames.runner.RunnerJNILib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

public class SaveChunk implements Runnable
{
    int EVENT_OTHER_SOCIAL = 70;
    int TASK_CODE = 5;
    int chunk_id = 0;
    ByteBuffer saveBuff;
    int chunk_x;
    int chunk_y;

    SaveChunk(ByteBuffer bb, int cx, int cy)
    {
        saveBuff = bb;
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
        // Chunk (3, -2) maps to worlds/world_1/3/-2.chnk; each x gets its own directory, which
        // mkdirs creates beforehand.
        String fullPath = "worlds/world_1/" + chunk_x + "/" + chunk_y + ".chnk";
        File file = new File(baseDir, fullPath);
        File parent = file.getParentFile();
        parent.mkdirs();

        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            // Reads capacity() bytes from the buffer's current position and moves that position
            // forward; a failure here or in opening the file is only logged, and the event below
            // is still posted.
            byte[] arr = new byte[saveBuff.capacity()];
            saveBuff.get(arr);
            bos.write(arr, 0, arr.length);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.i("yoyo", sw.toString());
        }

        // The runner receives chunk_id plus TASK_CODE 5, which sets this save task apart from the
        // generation task (code 0).
        int dsMapIndex = RunnerJNILib.jCreateDsMap( null, null, null );
        RunnerJNILib.DsMapAddDouble(dsMapIndex, "chunk_id", chunk_id);
        RunnerJNILib.DsMapAddDouble(dsMapIndex, "TASK_CODE", TASK_CODE);
        RunnerJNILib.CreateAsynEventWithDSMap( dsMapIndex, EVENT_OTHER_SOCIAL);
    }
}
