package cn.ixbenix.instrument.hart;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.ixbenix.instrument.hart.device.HartSession;
import cn.ixbenix.instrument.hart.ui.base.BaseActivity;
import cn.ixbenix.instrument.hart.ui.fragment.BaseFragment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The command engine. One command is under way at a time; others wait their turn. A reply is
 * decoded into the session and then told to every CommandCallback and to the page on screen; an
 * error code, a reply time-out or a command with no request is told as a failure. Steps above
 * 255 are a page's own states: they go straight back to the page.
 */
public abstract class BaseMainMenuActivity extends BaseActivity implements BtConnection.Listener {
    public static final long REPLY_TIMEOUT = 2000;
    private static final String logTag = "MainMenu";

    public boolean debug = false;
    protected final Map<String, BaseFragment> pages = new HashMap<>();
    protected BaseFragment currentPage;
    private boolean stopped = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Object[]> waiting = new ArrayDeque<>();
    private int pendingCommand = -1;
    private BaseFragment pendingPage;
    private List<CommandCallback> pendingListeners = new ArrayList<>();
    private boolean busy = false;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Log.i(logTag, "no reply to command " + pendingCommand);
            complete(pendingCommand, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HartLinkApplication.getInstance().setMainMenu(this);
        BtConnection.setListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        stopped = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (HartLinkApplication.getInstance().getMainMenu() == this) {
            HartLinkApplication.getInstance().setMainMenu(null);
        }
        super.onDestroy();
    }

    public boolean isStopped() {
        return stopped;
    }

    public void registerPage(String key, BaseFragment page) {
        pages.put(key, page);
    }

    /**
     * Sends a page's step; its reply goes back to the page on screen.
     */
    public void showPage(int step) {
        sendCommand(step);
    }

    /**
     * Sends command 0 to the session's polling address.
     */
    public void setPolling(boolean polling) {
        if (polling) {
            sendCommand(0);
        }
    }

    /**
     * The request is built now, from the write copy as it is now, and sent when its turn comes;
     * its reply goes to the page on screen now and to the callbacks registered now that still are.
     */
    public void sendCommand(int command) {
        HartSession session = HartLinkApplication.getInstance().getHartDevice();
        byte[] frame = command >= 0 && command <= 255 ? session.buildRequest(command) : null;
        waiting.add(new Object[]{command, frame, currentPage,
                new ArrayList<>(HartLinkApplication.getInstance().getListeners())});
        if (!busy) {
            sendNext();
        }
    }

    @SuppressWarnings("unchecked")
    private void sendNext() {
        Object[] next = waiting.poll();
        if (next == null) {
            return;
        }
        final int command = (Integer) next[0];
        byte[] frame = (byte[]) next[1];
        busy = true;
        pendingCommand = command;
        pendingPage = (BaseFragment) next[2];
        pendingListeners = (List<CommandCallback>) next[3];
        if (frame != null && BtConnection.send(frame)) {
            handler.postDelayed(timeout, REPLY_TIMEOUT);
        } else {
            final boolean ok = command > 255;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    complete(command, ok);
                }
            });
        }
    }

    @Override
    public void onFrame(byte[] frame, String address) {
        HartSession session = HartLinkApplication.getInstance().getHartDevice();
        if (!busy || pendingCommand < 0 || pendingCommand > 255 || session.decode(frame) != pendingCommand) {
            return;
        }
        complete(pendingCommand, !HartSession.isError(session.getResponseCode()));
    }

    @Override
    public void onConnectionStateChanged(String state, String address) {
        Log.i(logTag, "connection " + state + " " + address);
    }

    private void complete(int command, boolean ok) {
        handler.removeCallbacks(timeout);
        busy = false;
        pendingCommand = -1;
        HartLinkApplication app = HartLinkApplication.getInstance();
        if (command >= 0 && command <= 255 || !ok) {
            if (ok) {
                app.onDataUpdated(app.getHartDevice().getReading());
            }
            for (CommandCallback callback : pendingListeners) {
                if (!app.getListeners().contains(callback)) {
                    continue;
                }
                int next = ok ? callback.onStatus(command) : callback.onFailure(command);
                if (next >= 0) {
                    sendCommand(next);
                }
            }
        }
        BaseFragment page = pendingPage;
        if (page != null && page.isAdded()) {
            int next = ok ? page.nextStep(command) : page.nextPageFor(command);
            if (debug) {
                Log.i(logTag, "command " + command + (ok ? " done" : " failed") + ", next " + next);
            }
            if (next >= 0) {
                sendCommand(next);
            }
        }
        if (!busy) {
            sendNext();
        }
    }
}
