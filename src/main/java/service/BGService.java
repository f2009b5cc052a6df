/*
 * Keeps one calvolix Server listening on AppConstants.PORT_NUMBER for the service's lifetime: the
 * first start command creates and starts it, later start commands reuse it, and destroying the
 * service stops it.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.daldenix.util.AppConstants;

import java.io.IOException;

import calvolix.Server;

/**
 * Runs the LAN scan server (calvolix.Server) on AppConstants.PORT_NUMBER while the service lives.
 */
public class BGService extends Service {

    private Server server;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards against building a second server on the same port when another start command
        // arrives.
        if (server == null) {
            server = new Server(AppConstants.PORT_NUMBER, this);
            try {
                server.start();
            } catch (IOException e) {
                e.printStackTrace();
                // Cleared after a failed start so that the next start command tries again instead
                // of keeping a dead server.
                server = null;
            }
        }
        // Asks the system to recreate the service after it is killed; the recreated service starts
        // the server again in its next onStartCommand.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            server.stop();
            server = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
