import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.media.PlayerListener;

// ============================================
// Media Loader Thread
// ============================================

/**
 * Background thread that loads media files sequentially.
 * Supports multiple loading modes:
 * <ul>
 *   <li>Mode 0: stores the base URL and stops</li>
 *   <li>Mode 1: Direct file loading - reads entire file into memory</li>
 *   <li>Mode 2: URL storage - stores file URL without loading</li>
 * </ul>
 *
 * <p>Thread lifecycle states:
 * <ul>
 *   <li>stage=-1: Not started</li>
 *   <li>stage=0: Running and loading</li>
 *   <li>stage=1: Paused (waiting for resume)</li>
 *   <li>stage=2: Terminated</li>
 * </ul>
 */
public final class MediaLoader extends Thread
{
    // The video this loader fetches for
    final MediaController controller;
    
    // Loading state control flags
    boolean dataReady;
    byte[] data;
    int index;
    String knownIndices;
    String state;
    int stage;
    boolean waiting;
    String baseUrl;
    boolean cancelled;

    // ========================================
    // Network connection fields
    // ========================================

    // Server connection object
    ContentConnection serverCon;

    // Data stream from server
    DataInputStream dataInput;

    // ========================================

    /**
     * Creates a new media loader thread.
     * 
     * @param controller The video this loader fetches for
     */
    public MediaLoader (MediaController controller)
    {
        this.controller = controller;
        this.dataReady = false;
        this.serverCon = null;
        this.dataInput = null;
        this.data = null;
        this.index = -1;
        this.knownIndices = "";
        this.state = "unknown";
        this.stage = -1;
        this.waiting = false;
        this.baseUrl = "";
    }

    /**
     * Resumes the loading thread after being paused.
     * Thread-safe notification system for coordinating with the main loop.
     */
    final synchronized void resumeLoading()
    {
        this.waiting = false;
        this.notify();
    }
    
    /**
     * Main loading loop - runs in background thread.
     * Continuously loads files based on indices until stopped.
     */
    private synchronized void runLoop()
    {
        String[] connectingFrames;
        int animIdx;
        this.stage = 0;
        this.waiting = false;
        this.cancelled = false;
        while (!this.cancelled)
        {
            while (!this.waiting)
            {
                while (this.dataReady && !this.cancelled)
                {
                    try
                    {
                        this.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                if (this.cancelled || this.waiting)
                {
                    break;
                }
                connectingFrames = new String[]{"Connecting.", "Connecting..", "Connecting..."};
                animIdx = 0;
                while (this.knownIndices.indexOf(this.index + ",") < 0 && !this.cancelled)
                {
                    if (this.state.equals("started") || this.state.equals("unknown"))
                    {
                        this.controller.sleepBriefly();
                        this.controller.statusText = connectingFrames[animIdx];
                        animIdx = (animIdx + 1) % 3;
                        THJava.instance.getCanvas().repaint();
                        continue;
                    }
                    this.cancelled = true;
                    this.waiting = true;
                    break;
                }
                if (this.controller.loadMode == 0)
                {
                    this.data = this.baseUrl.getBytes();
                    this.dataReady = true;
                    this.cancelled = true;
                    this.waiting = true;
                    this.notifyAll();
                }
                if (this.cancelled)
                {
                    break;
                }
                try
                {
                    this.loadMedia();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Nothing or only part was read: no data, which the consumer reports as not loaded.
                    this.data = null;
                }
                this.dataReady = true;
                this.notifyAll();
                this.index++;
            }
            while (this.waiting && !this.cancelled)
            {
                this.data = null;
                this.stage = 1;
                try
                {
                    this.wait();
                }
                catch (InterruptedException e)
                {
                    // Interrupted while waiting — re-check loop condition
                }
            }
            if ((this.controller.loadMode == 1 || this.controller.loadMode == 2) && this.state.equals("finished") && this.knownIndices.indexOf(this.index + ",") < 0)
            {
                this.waiting = true;
                this.cancelled = true;
            }
        }
        this.data = null;
        this.stage = 2;
    }
    
    /**
     * Thread entry point - waits for initialization then starts loading.
     */
    public final void run()
    {
        try
        {
            Thread.sleep(1000L);
        }
        catch (Exception e)
        {
        }
        this.index = 0;
        this.runLoop();
    }
    
    /**
     * Loads the current file based on index and selected mode.
     * Handles different loading strategies and progress updates.
     */
    private void loadMedia() throws IOException
    {
        this.controller.loading = true;
        String url = this.baseUrl + this.index + ".3gp";
        if ((MediaController.lastEvent (this.controller) == "" || MediaController.lastEvent (this.controller) == PlayerListener.END_OF_MEDIA) && !this.controller.statusHidden)
        {
            if (this.controller.loadMode == 1)
            {
                this.controller.statusText = "Loading: 0%";
            }
            else if (this.controller.loadMode == 2)
            {
                this.controller.statusText = "Loading...";
            }
            if (!MediaController.suppressRepaint)
            {
                THJava.repaintCanvas();
            }
        }
        if (this.controller.loadMode == 1)
        {
            // Mode 1: Load directly to memory from server
            try
            {
                this.serverCon = (ContentConnection) Connector.open (url);
                this.dataInput = this.serverCon.openDataInputStream();
                int totalLen = (int)this.serverCon.getLength();
                int totalRead = 0;
                if (totalLen < 0)
                {
                    // No length given: read to the end of the stream.
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    byte[] chunk = new byte[2048];
                    int n;
                    while (!this.cancelled && (n = this.dataInput.read (chunk)) != -1)
                    {
                        all.write (chunk, 0, n);
                    }
                    this.data = all.toByteArray();
                    totalLen = totalRead = this.data.length;
                }
                else
                {
                    this.data = new byte[totalLen];
                }
                while (totalRead < totalLen)
                {
                    if (this.cancelled)
                    {
                        break;
                    }
                    int bytesRead = this.dataInput.read (this.data, totalRead, Math.min (totalLen - totalRead, 2048));
                    if (bytesRead == -1)
                    {
                        break;
                    }
                    totalRead += bytesRead;
                    if (MediaController.lastEvent (this.controller) != "" && MediaController.lastEvent (this.controller) != PlayerListener.END_OF_MEDIA)
                    {
                        continue;
                    }
                    if (!this.controller.statusHidden)
                    {
                        this.controller.statusText = "Loading: " + (totalRead * 100 / totalLen) + "%";
                        if (!MediaController.suppressRepaint)
                        {
                            THJava.repaintCanvas();
                        }
                    }
                }
            }
            finally
            {
                this.controller.loading = false;
                if (this.dataInput != null)
                {
                    this.dataInput.close();
                    this.dataInput = null;
                }
                if (this.serverCon != null)
                {
                    this.serverCon.close();
                    this.serverCon = null;
                }
            }
        }
        else if (this.controller.loadMode == 2)
        {
            // Mode 2: store the file URL instead of its data
            this.controller.loading = false;
            this.data = url.getBytes();
        }
        if (!MediaController.suppressRepaint)
        {
            THJava.repaintCanvas();
        }
    }
    

    /**
     * Waits until the current file has finished loading.
     * Blocks the calling thread until data is ready.
     */
    final synchronized void awaitData()
    {
        while (!this.dataReady && !this.waiting)
        {
            try
            {
                this.wait();
            }
            catch (InterruptedException e)
            {
                // Interrupted while waiting — re-check loop condition
            }
        }
    }
    

    /**
     * Marks the current data as consumed so the thread can load the next file.
     */
    final synchronized void markConsumed()
    {
        this.dataReady = false;
        this.notify();
    }
    
}
