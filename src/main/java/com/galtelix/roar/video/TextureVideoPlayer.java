/*
 * Plays video into a SurfaceTexture bound to a GL texture id, so a renderer can sample the video
 * frames. createSurfaceTexture must run before prepare, which refuses to load without a texture.
 * getTextureId latches the newest frame with updateTexImage and returns the id, or -1 when there
 * is no texture, so it belongs on the thread whose GL context owns the texture. A ReentrantLock
 * serialises texture creation, preparation, frame latching and release.
 */
package com.galtelix.roar.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.galtelix.roar.media.AbstractMediaPlayerHelper;
import com.galtelix.roar.media.player.PlayerEngine;

import java.util.concurrent.locks.ReentrantLock;

public class TextureVideoPlayer extends AbstractMediaPlayerHelper {
    private SurfaceTexture surfaceTexture = null;
    private int textureId = 0;
    private ReentrantLock lock=null;
    public TextureVideoPlayer(){
        this.lock=new ReentrantLock();
    }
    @Override
    protected PlayerEngine createPlayer(Context context, String path, boolean looping) {
        // The player's output Surface wraps the current SurfaceTexture, which therefore must exist
        // when this runs.
        return new PlayerEngine(context,new Surface(this.surfaceTexture),path,looping);
    }
    @Override
    public boolean prepare(Context context, String path, boolean autoPlay, boolean looping, int lastPosition) {
        if(this.surfaceTexture==null){
            Log.d("VideoPlayerHelper","Can't load file to ON_TEXTURE because the Surface AbsTexture is not ready");
            return false;
        }
        Log.d("VideoPlayerHelper","load: "+path);
        // Holding the lock keeps createSurfaceTexture, getTextureId and release from swapping or
        // freeing the texture while the parent prepare runs.
        this.lock.lock();
        boolean result=super.prepare(context,path,autoPlay,looping,lastPosition);
        this.lock.unlock();
        return result;
    }
    @Override
    public boolean reset() {
        // Setting -1 forces the next createSurfaceTexture call to build a new SurfaceTexture, even
        // for the same id.
        this.textureId=-1;
        return super.reset();
    }
    @SuppressLint({"NewApi"})
    public int getTextureId() {
        int result=-1;
        this.lock.lock();
        if(this.surfaceTexture!=null) {
            // A new frame is latched only when getPlayerState returns 3; otherwise the last
            // latched image stays in the texture.
            if(this.getPlayerState()==3) {
                this.surfaceTexture.updateTexImage();
            }
            result=this.textureId;
        }
        this.lock.unlock();
        return result;
    }
    public void createSurfaceTexture(int textureId) {
        // The same id keeps the existing SurfaceTexture; this check runs before the lock is taken.
        if(textureId!=this.textureId) {
            this.lock.lock();
            if(this.surfaceTexture!=null) {
                this.surfaceTexture.release();
            }
            this.surfaceTexture = new SurfaceTexture(textureId);
            this.textureId=textureId;
            this.lock.unlock();
        }
    }
    @Override
    public boolean release() {
        this.lock.lock();
        if(this.surfaceTexture!=null) {
            this.surfaceTexture.release();
        }
        // Nulling the field makes prepare refuse and getTextureId return -1 until a new texture is
        // created.
        this.surfaceTexture=null;
        this.lock.unlock();
        super.release();
        return true;
    }
}
