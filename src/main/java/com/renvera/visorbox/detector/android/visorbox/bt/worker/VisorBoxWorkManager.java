/*
 * Builds box command lists and hands them to WorkManager as one-time VisorBoxWorker jobs, with
 * each request serialized as JSON in the job's input data. All jobs share one tag, and that tag
 * caps how many may be enqueued or running at once. Each job's unique work name is the box
 * address, so a new request for the same address replaces an unfinished one. Status checks query
 * WorkManager synchronously, either by tag or by address, and cancellation uses the same two keys.
 * The play-sounds path also reports to the user through toasts and a vibration.
 */
package com.renvera.visorbox.detector.android.visorbox.bt.worker;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.common.util.concurrent.ListenableFuture;
import com.renvera.visorbox.detector.android.R;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.util.LibraryInstance;
import com.renvera.visorbox.detector.android.util.Vibration;
import com.renvera.visorbox.detector.android.visorbox.BoxHardware;
import com.renvera.visorbox.detector.android.visorbox.bt.VisorBoxCommand;
import com.renvera.visorbox.detector.android.visorbox.bt.VisorBoxRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

import timber.log.Timber;

public class VisorBoxWorkManager {

    /**
     * Shared by every job enqueued here. The capacity check, isAnyRequestInProgress and
     * cancelAllRequests all find jobs through it.
     */
    private static final String WORKER_TAG = "visorBoxBluetoothRequest";

    /**
     * Applies to ENQUEUED plus RUNNING jobs together. With three already counted, a fourth
     * enqueueRequest returns false.
     */
    private static final int NUMBER_OF_SIMULTANEOUS_REQUESTS = 3;

    /**
     * The command order is fixed: digital version, then the optional header, then the body. The
     * worker runs commands in list order. Returns false when the cap is reached or serialization
     * fails.
     */
    public static boolean enqueueGetDataRequest(String id, String address, boolean includeHeader) {

        VisorBoxRequest.Builder builder = new VisorBoxRequest.Builder().setId(id).setAddress(address)
                .addCommand(VisorBoxCommand.getDigitalVersion());
        if (includeHeader) {
            builder.addCommand(VisorBoxCommand.getHeader());
        }
        builder.addCommand(VisorBoxCommand.getBody());
        VisorBoxRequest visorBoxRequest = builder.build();

        return enqueueRequest(visorBoxRequest);
    }

    /**
     * Refuses with a toast when the point is out of range or its own box already has unfinished
     * work. Otherwise it cancels every other tagged job before building the request. Returns true
     * only when the job was enqueued, and it vibrates in that case.
     */
    public static boolean enqueuePlaySoundsRequest(@NonNull Point point) {

        if (!point.isInRange()) {
            Toast.makeText(LibraryInstance.getLibraryContext(),
                    LibraryInstance.getStringResource(R.string.messageVisorBoxNotLongerInRange),
                    Toast.LENGTH_LONG).show();
            return false;
        }

        if (isRequestInProgress(point.getCorrespondingVisorBox().getMacAddress())) {
            Toast.makeText(LibraryInstance.getLibraryContext(),
                    LibraryInstance.getStringResource(R.string.messageVisorBoxDetectionInProgress),
                    Toast.LENGTH_LONG).show();
            return false;
        }

        if (isAnyRequestInProgress()) {
            cancelAllRequests();
        }

        BoxHardware boxHardware = point.getCorrespondingVisorBox();

        VisorBoxRequest.Builder builder = new VisorBoxRequest.Builder().setId(boxHardware.getId())
                .setAddress(boxHardware.getMacAddress());

        // Boxes with the combined command get one write, preceded by a volume adjustment only if
        // they support it. Other boxes get tok and announcement as two separate commands.
        if (boxHardware.supportsPlayMelodyAndSpeakAnnouncementCommand()) {
            if (boxHardware.supportsAdjustPlaybackVolumeCommand()) {
                builder.addCommand(VisorBoxCommand.adjustPlaybackVolume(boxHardware.getVolumeDenominator()));
            }
            builder.addCommand(VisorBoxCommand.playTokAndSpeakAnnouncement());
        }
        else {
            builder.addCommand(VisorBoxCommand.playTok())
                   .addCommand(VisorBoxCommand.speakAnnouncement());
        }

        VisorBoxRequest visorBoxRequest = builder.build();
        boolean requestSuccess = enqueueRequest(visorBoxRequest);
        if (requestSuccess) {
            Vibration.vibrateOnce(Vibration.DURATION_SHORT, Vibration.INTENSITY_STRONG);
        }
        else {
            Toast.makeText(LibraryInstance.getLibraryContext(),
                    LibraryInstance.getStringResource(R.string.messageVisorBoxDetectionFailed),
                    Toast.LENGTH_LONG).show();
        }

        return requestSuccess;
    }

    /**
     * Returns false without enqueueing when the cap is reached or when the request can't be
     * serialized. The worker reads the request back from input data under
     * VisorBoxRequest.JSON_SERIALIZED.
     */
    private static boolean enqueueRequest(VisorBoxRequest visorBoxRequest) {

        // Only a limited number of parallel VisorBoxWorkers with overall tag WORKER_TAG is allowed
        WorkQuery workQuery = WorkQuery.Builder
                .fromTags(Collections.singletonList(WORKER_TAG))
                .addStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
                .build();

        // Example: two jobs enqueued or running give 2 < 3, so the request proceeds. Three give 3
        // >= 3, so it is refused.
        if (getNumberOfMatchingWorkers(workQuery) >= NUMBER_OF_SIMULTANEOUS_REQUESTS) {

            Timber.w("Max number of running requests reached, please wait");
            return false;
        }

        // If toJson fails, the empty string is never used, because the method returns first.
        String jsonVisorBoxRequestSerialized = "";
        try {
            jsonVisorBoxRequestSerialized = visorBoxRequest.toJson().toString();
        } catch (JSONException | NullPointerException e) {

            Timber.e("enqueueRequest error: %1$s", e.toString());
            return false;
        }

        OneTimeWorkRequest visorBoxWorkRequest =
                new OneTimeWorkRequest.Builder(VisorBoxWorker.class)
                        .addTag(WORKER_TAG)
                        .setInputData(
                                new Data.Builder()
                                        .putString(VisorBoxRequest.JSON_SERIALIZED, jsonVisorBoxRequestSerialized)
                                        .build()
                        )
                        .build();

        // The unique name is the box's address. That is why isRequestInProgress and cancelRequest
        // can find this job by MAC address, and why REPLACE only affects work for the same box.
        WorkManager workManager = WorkManager.getInstance(LibraryInstance.getLibraryContext());

        // Replace any enqueued work with same unique name:
        workManager.enqueueUniqueWork(visorBoxRequest.getAddress(), ExistingWorkPolicy.REPLACE, visorBoxWorkRequest);
        // True means the job was handed to WorkManager. The outcome of the transfer arrives later
        // through the worker's finished broadcast.
        return true;
    }


    /**
     * Matches by unique work name, which enqueueRequest sets to the address. True when any job for
     * that address is ENQUEUED or RUNNING.
     */
    public static boolean isRequestInProgress(String visorBoxMacAddress)
    {
        WorkQuery workQuery = WorkQuery.Builder
                .fromUniqueWorkNames(Collections.singletonList(visorBoxMacAddress))
                .addStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
                .build();

        return (getNumberOfMatchingWorkers(workQuery) > 0);
    }

    public static boolean isAnyRequestInProgress()
    {
        WorkQuery workQuery = WorkQuery.Builder
                .fromTags(Collections.singletonList(WORKER_TAG))
                .addStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
                .build();

        return (getNumberOfMatchingWorkers(workQuery) > 0);
    }

    /**
     * Blocks the calling thread until WorkManager answers the query. Any failure while waiting
     * counts as zero, so callers then see nothing in progress and the cap as free.
     */
    private static int getNumberOfMatchingWorkers(WorkQuery workQuery) {

        WorkManager workManager = WorkManager.getInstance(LibraryInstance.getLibraryContext());
        ListenableFuture<List<WorkInfo>> runningWorkerFuture = workManager.getWorkInfos(workQuery);
        List<WorkInfo> runningWorkers;

        try {
            runningWorkers = runningWorkerFuture.get();
        } catch (ExecutionException | InterruptedException | NullPointerException e) {
            return 0;
        }
        return (runningWorkers.size());
    }

    /**
     * Cancels only when isRequestInProgress finds unfinished work for the address. Otherwise it
     * makes no WorkManager call.
     */
    public static void cancelRequest(String visorBoxMacAddress) {

        if (isRequestInProgress(visorBoxMacAddress)) {
            WorkManager.getInstance(LibraryInstance.getLibraryContext())
                    // Cancel all unfinished work with same unique name:
                    .cancelUniqueWork(visorBoxMacAddress);
        }
    }

    /**
     * Reaches jobs for every box, since all of them carry WORKER_TAG.
     */
    public static void cancelAllRequests() {

        WorkManager.getInstance(LibraryInstance.getLibraryContext())
                    // Cancel all unfinished work with same tag:
                    .cancelAllWorkByTag(WORKER_TAG);
    }
}
