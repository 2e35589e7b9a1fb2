/*
 * Polls the remote board in a background job: each run asks the SOAP client for artifacts changed
 * since the board's last refresh. If any of them is on the board, it queues a refresh on the UI
 * thread. The job then reschedules itself after the interval until stop is called.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.Activator;
import com.galroto.ee.IArtifactBoard;
import com.galroto.ee.model.Artifact;

import java.rmi.RemoteException;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class ArtifactChangeNotificationJob extends Job {

    private IArtifactBoard artifactBoard = null;

    // seconds between checks
    private long interval;

    /**
     * Once set, the next run returns at once and does not reschedule.
     */
    private boolean stop;

    public ArtifactChangeNotificationJob(String name, IArtifactBoard artifactBoard, long interval) {
        super(name);
        this.artifactBoard = artifactBoard;
        this.interval = interval;
    }

    protected IStatus run(IProgressMonitor monitor) {

        if (stop) {
            return Status.OK_STATUS;
        }

        // While the board is busy the check is skipped, but the job still reschedules below.
        if (!artifactBoard.isBusy()) {
            try {
                Collection<Artifact> changedArtifacts = artifactBoard.getSoapClient().getArtifactsChangedAfter(
                        artifactBoard.getProjectId(), artifactBoard.getLastRefreshTime());
                for (Artifact artifact : changedArtifacts) {
                    if (artifactBoard.isArtifactOnBoard(artifact)) {

                        // The job runs off the UI thread, so the refresh is posted to the display
                        // with asyncExec.
                        Display.getDefault().asyncExec(new Runnable() {
                            public void run() {
                                artifactBoard.needsRefresh();
                            }
                        });
                        // One matching artifact is enough to trigger a refresh, so the rest are
                        // not checked.
                        break;
                    }
                }
            } catch (RemoteException e) {
                // The error is reported and polling continues with the next scheduled run.
                Activator.handleError(e);
            }

        }

        if (!stop) {
            // Converts seconds to milliseconds; for example, an interval of 30 delays the next run
            // by 30000 ms.
            schedule(interval * 1000);
        }
        return Status.OK_STATUS;
    }

    /**
     * Takes effect at the next reschedule, not for a run that is already pending.
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Does not cancel a run that is already scheduled; that run sees the flag and ends without
     * rescheduling.
     */
    public void stop() {
        stop = true;
    }
}
