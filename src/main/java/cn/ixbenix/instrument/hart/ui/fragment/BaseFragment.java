/*
 * Base for the main menu's pages: a page keeps its activity, reaches the session through the
 * application, and keeps a blocked flag. Showing a page clears the flag and starts navigateNext,
 * while hiding it, pausing it or calling saveState sets the flag. The default nextStep and
 * nextPageFor return -1, so a page that does not override them ends after one step. setupFragment
 * must run before mainActivity is read.
 */
package cn.ixbenix.instrument.hart.ui.fragment;

import android.app.Fragment;

import cn.ixbenix.instrument.hart.BaseMainMenuActivity;
import cn.ixbenix.instrument.hart.HartLinkApplication;
import cn.ixbenix.instrument.hart.device.HartSession;

/**
 * A page of the main menu. The main menu sends the page's steps and hands it each reply
 * (nextStep) or failure (nextPageFor); the step returned is sent next, -1 stops. A hidden, paused
 * or stopped page is blocked and stops its cycle.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Null until setupFragment runs; saveState treats a null activity like a stopped one and
     * blocks.
     */
    protected BaseMainMenuActivity mainActivity;

    /**
     * Cleared only by beforeNavigate and onPageShown; set by onPageHidden, onPause and saveState.
     */
    protected boolean blocked = false;

    public void setupFragment() {
        // The cast throws ClassCastException under any other activity, and getActivity gives null
        // before attach.
        mainActivity = (BaseMainMenuActivity) getActivity();
    }

    public HartSession getSession() {
        // Not cached: each call asks the application again.
        return HartLinkApplication.getInstance().getHartDevice();
    }

    /**
     * Shows the reading in the page's rows.
     */
    public void updateItems() {
    }

    /**
     * Starts the page's read cycle.
     */
    public void navigateNext() {
    }

    public void beforeNavigate() {
        blocked = false;
    }

    /**
     * Blocks the page once it is hidden or its activity stopped.
     */
    public void saveState() {
        // Each condition can only set the flag, so a visible page of a running activity keeps
        // whatever value it had.
        if (isHidden() || mainActivity == null || mainActivity.isStopped()) {
            blocked = true;
        }
    }

    /**
     * Clears the message of a failed read; a page without one has nothing to clear.
     */
    protected void clearStatus() {
    }

    /**
     * The step to send after the reply to this one, -1 for none.
     */
    public int nextStep(int step) {
        return -1;
    }

    /**
     * The step to send after this one failed, -1 for none.
     */
    public int nextPageFor(int page) {
        return -1;
    }

    /**
     * The page is shown: its cycle starts.
     */
    public void onPageShown() {
        blocked = false;
        navigateNext();
    }

    /**
     * The page is hidden: its cycle stops at the next reply.
     */
    public void onPageHidden() {
        blocked = true;
    }

    @Override
    public void onPause() {
        blocked = true;
        super.onPause();
    }
}
