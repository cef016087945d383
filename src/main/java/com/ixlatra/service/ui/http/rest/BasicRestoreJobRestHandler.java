/*
 * Serves restore-queue jobs as JSON over GET. With no id, it turns every job the queue lists into
 * a flat BasicRestoreJob snapshot and returns them as an array. With an id, it parses the id as a
 * long, looks up that one job and returns its snapshot alone. The Gson instance is built once in
 * the constructor and reused for every request. An id that is not a number, or that matches no
 * job, surfaces as a BadRequestException rather than an empty body.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreType;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

public class BasicRestoreJobRestHandler extends ARestHandler {

    private static final long serialVersionUID = -1585919042489818931L;
    private static final Logger log = LoggerFactory.getLogger(BasicRestoreJobRestHandler.class);

    /**
     * Built once from RestJsonBuilder in the constructor and shared by every request this handler
     * instance serves.
     */
    private final Gson gson;

    public BasicRestoreJobRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);

        RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        this.gson = jsonBuilder.create();
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        // Intentionally skips ARestHandler's authorization check; this resource is read only
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws CommandException {
        log.debug("GET queryParams={}", id);

        /* Check if id is empty */
        if (!LangUtils.hasValue(id)) {
            // Send them all
            List<BasicRestoreJob> sets = new ArrayList<BasicRestoreJob>();
            // Each queued job becomes one snapshot in the output, so an empty queue produces the
            // JSON array [].
            List<RestoreJob> jobs = app.getModel().getRestoreQueue().list();
            for (RestoreJob job : jobs) {
                BasicRestoreJob set = new BasicRestoreJob(job);
                sets.add(set);
            }

            /* Create response */
            String json = this.gson.toJson(sets);
            return new HttpResponse(json);
        }

        try {
            // An id such as "42" becomes 42L, while "abc" makes parseLong throw
            // NumberFormatException, which the catch below turns into a bad-request error.
            long idLong = Long.parseLong(id);

            /* Find restore */
            RestoreJob job = app.getModel().getRestoreQueue().get(idLong);
            // A null from the queue is reported as a bad request that names the id, rather than as
            // an empty response.
            if (job == null) {
                throw new BadRequestException("Unable to get restore job, no job for the given id. id=" + id);
            }

            BasicRestoreJob set = new BasicRestoreJob(job);

            /* Create response */
            String json = this.gson.toJson(set);
            return new HttpResponse(json);

        } catch (NumberFormatException nfe) {
            throw new BadRequestException("Unable to get restore job, id is not a number. id=" + id);
        }
    }

    /**
     * Flat snapshot of a RestoreJob that Gson serialises reflectively, so the field set declared
     * here is the shape of the response.
     */
    private static final class BasicRestoreJob {
        private String restoreId;
        private String sourceId;
        private String targetId;
        private String acceptingGuid;
        private RestoreType restoreType;
        private String resumeTime;
        private String completedTimeInMillis;
        private boolean completed;
        private boolean canceled;
        private int problemCount;
        private int numFilesToRestore;
        private String numBytesToRestore;
        private int numFilesRestored;
        private String numBytesRestored;

        public BasicRestoreJob(RestoreJob job) {
            // Ids, times and byte counts are written as decimal strings rather than JSON numbers,
            // so a value such as 9007199254740993 keeps every digit even in a reader that parses
            // numbers as doubles.
            this.restoreId = Long.toString(job.getRestoreId());
            this.sourceId = Long.toString(job.getSourceId());
            this.targetId = Long.toString(job.getTargetId());
            this.acceptingGuid = Long.toString(job.getAcceptingGuid());
            this.restoreType = job.getRestoreType();
            this.resumeTime = Long.toString(job.getResumeTime());
            // The completion time is a boxed Long that can be null; in that case
            // completedTimeInMillis is left null instead of calling Long.toString on null.
            Long completedMillis = job.getCompletedTimeInMillis();
            if (completedMillis != null) {
                this.completedTimeInMillis = Long.toString(completedMillis);
            }
            this.completed = job.isCompleted();
            this.canceled = job.isCanceled();
            this.problemCount = job.getProblemCount();
            this.numFilesToRestore = job.getNumFilesToRestore();
            this.numBytesToRestore = Long.toString(job.getNumBytesToRestore());
            this.numFilesRestored = job.getNumFilesRestored();
            this.numBytesRestored = Long.toString(job.getNumBytesRestored());
        }
    }

}
